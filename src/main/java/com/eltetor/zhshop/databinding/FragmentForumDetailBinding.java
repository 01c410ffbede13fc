/*
 * Maps the forum post detail layout onto typed, final view references so callers reach each widget
 * without their own id lookups. Both inflate overloads funnel into bind, and a caller that already
 * has an inflated root can call bind directly. bind looks up fifteen child views in a fixed order
 * and builds an instance only when every one of them is found. The first absent view stops the
 * lookup and raises a NullPointerException naming that view's id. The references are fixed once
 * bind returns, so a child later swapped out of the tree is not picked up.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHButton;
import com.eltetor.zhshop.ui.widget.ZHLoadingView;
import com.eltetor.zhshop.ui.widget.ZHTag;

public final class FragmentForumDetailBinding implements ViewBinding {
  /**
   * Kept private and handed out only through getRoot, which returns the exact object bind
   * received, already cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final ZHButton btnLike;

  @NonNull
  public final ZHButton btnReply;

  @NonNull
  public final LinearLayout llApps;

  @NonNull
  public final LinearLayout llPost;

  @NonNull
  public final ZHLoadingView pbLoading;

  @NonNull
  public final RecyclerView rvReplies;

  @NonNull
  public final TextView tvAuthor;

  @NonNull
  public final ZHTag tvBoard;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final ZHTag tvPinned;

  @NonNull
  public final TextView tvRepliesLabel;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvViews;

  /**
   * Private so that instances come only from bind, which passes a view here only after a null
   * check on it.
   */
  private FragmentForumDetailBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
      @NonNull ZHButton btnLike, @NonNull ZHButton btnReply, @NonNull LinearLayout llApps,
      @NonNull LinearLayout llPost, @NonNull ZHLoadingView pbLoading,
      @NonNull RecyclerView rvReplies, @NonNull TextView tvAuthor, @NonNull ZHTag tvBoard,
      @NonNull TextView tvContent, @NonNull ZHTag tvPinned, @NonNull TextView tvRepliesLabel,
      @NonNull TextView tvTime, @NonNull TextView tvTitle, @NonNull TextView tvViews) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnLike = btnLike;
    this.btnReply = btnReply;
    this.llApps = llApps;
    this.llPost = llPost;
    this.pbLoading = pbLoading;
    this.rvReplies = rvReplies;
    this.tvAuthor = tvAuthor;
    this.tvBoard = tvBoard;
    this.tvContent = tvContent;
    this.tvPinned = tvPinned;
    this.tvRepliesLabel = tvRepliesLabel;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
    this.tvViews = tvViews;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a container and stays detached, so the
   * caller must add it to a container itself.
   */
  @NonNull
  public static FragmentForumDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentForumDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false still lets the parent supply layout params for
    // the root. Attaching by hand below keeps the return value the inflated root rather than the
    // parent, which is what bind needs.
    View root = inflater.inflate(R.layout.fragment_forum_detail, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches below rootView for each id in turn. The order of the checks decides which id is
   * reported when several views are missing.
   */
  @NonNull
  public static FragmentForumDetailBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btn_back;
      // Worked case: if btn_back is found but btn_like is absent, the break at the second check
      // leaves id equal to R.id.btn_like, and the message carries that id's resource name.
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_like;
      ZHButton btnLike = ViewBindings.findChildViewById(rootView, id);
      if (btnLike == null) {
        break missingId;
      }

      id = R.id.btn_reply;
      ZHButton btnReply = ViewBindings.findChildViewById(rootView, id);
      if (btnReply == null) {
        break missingId;
      }

      id = R.id.ll_apps;
      LinearLayout llApps = ViewBindings.findChildViewById(rootView, id);
      if (llApps == null) {
        break missingId;
      }

      id = R.id.ll_post;
      LinearLayout llPost = ViewBindings.findChildViewById(rootView, id);
      if (llPost == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ZHLoadingView pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.rv_replies;
      RecyclerView rvReplies = ViewBindings.findChildViewById(rootView, id);
      if (rvReplies == null) {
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

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_pinned;
      ZHTag tvPinned = ViewBindings.findChildViewById(rootView, id);
      if (tvPinned == null) {
        break missingId;
      }

      id = R.id.tv_replies_label;
      TextView tvRepliesLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvRepliesLabel == null) {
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

      // The cast expects the layout root to be a FrameLayout. Any other root type throws
      // ClassCastException here, and only after all fifteen lookups have succeeded.
      return new FragmentForumDetailBinding((FrameLayout) rootView, btnBack, btnLike, btnReply,
          llApps, llPost, pbLoading, rvReplies, tvAuthor, tvBoard, tvContent, tvPinned,
          tvRepliesLabel, tvTime, tvTitle, tvViews);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message
    // identifies the view by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
