package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;

/**
 * Binds the fragment_feed_detail layout: the replies of one activity and the reply input.
 */
public final class FragmentFeedDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final Button btnSendReply;

  @NonNull
  public final EditText etReplyContent;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvReplies;

  private FragmentFeedDetailBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout btnBack,
      @NonNull Button btnSendReply, @NonNull EditText etReplyContent,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView rvReplies) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSendReply = btnSendReply;
    this.etReplyContent = etReplyContent;
    this.progressBar = progressBar;
    this.rvReplies = rvReplies;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeedDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // The caller attaches the view itself, since no parent is passed for layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeedDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached and added to parent only when asked, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_feed_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeedDetailBinding bind(@NonNull View rootView) {
    int id;
    // Each id is assigned before its lookup, so breaking out leaves id pointing at the absent view
    // for the error below.
    missingId: {
      id = R.id.btn_back;
      // btn_back must be a FrameLayout and et_reply_content an EditText in the layout, or these
      // typed lookups throw ClassCastException.
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_send_reply;
      Button btnSendReply = ViewBindings.findChildViewById(rootView, id);
      if (btnSendReply == null) {
        break missingId;
      }

      id = R.id.et_reply_content;
      EditText etReplyContent = ViewBindings.findChildViewById(rootView, id);
      if (etReplyContent == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rv_replies;
      RecyclerView rvReplies = ViewBindings.findChildViewById(rootView, id);
      if (rvReplies == null) {
        break missingId;
      }

      // The root view must be a LinearLayout, or this cast throws ClassCastException.
      return new FragmentFeedDetailBinding((LinearLayout) rootView, btnBack, btnSendReply,
          etReplyContent, progressBar, rvReplies);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Every one of the five views is required, and a missing one stops the bind here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
