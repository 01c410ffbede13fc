package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHButton;

/**
 * Binds the fragment_forum_create layout: the form for a new post or a reply (title, board row,
 * author, content) and the submit button.
 */
public final class FragmentForumCreateBinding implements ViewBinding {
  /**
   * The outermost view. bind only accepts a FrameLayout root here.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final ZHButton btnSubmit;

  @NonNull
  public final EditText etAuthor;

  @NonNull
  public final EditText etContent;

  @NonNull
  public final EditText etTitle;

  @NonNull
  public final HorizontalScrollView hsvBoard;

  @NonNull
  public final TextView labelBoard;

  @NonNull
  public final TextView labelTitle;

  @NonNull
  public final LinearLayout llBoards;

  private FragmentForumCreateBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
      @NonNull ZHButton btnSubmit, @NonNull EditText etAuthor, @NonNull EditText etContent,
      @NonNull EditText etTitle, @NonNull HorizontalScrollView hsvBoard,
      @NonNull TextView labelBoard, @NonNull TextView labelTitle, @NonNull LinearLayout llBoards) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSubmit = btnSubmit;
    this.etAuthor = etAuthor;
    this.etContent = etContent;
    this.etTitle = etTitle;
    this.hsvBoard = hsvBoard;
    this.labelBoard = labelBoard;
    this.labelTitle = labelTitle;
    this.llBoards = llBoards;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentForumCreateBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent. The caller is left to add the root to a view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentForumCreateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the parent's layout params apply to the root
    // before addView adds it.
    View root = inflater.inflate(R.layout.fragment_forum_create, parent, false);
    // attachToParent true needs a non-null parent. A null one throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentForumCreateBinding bind(@NonNull View rootView) {
    int id;
    // Each step records its id and breaks out on null, so falling past the block means a lookup
    // failed. The checks run in field order, so the first missing view of the nine is the one
    // reported.
    missingId: {
      id = R.id.btn_back;
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      ZHButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.et_author;
      EditText etAuthor = ViewBindings.findChildViewById(rootView, id);
      if (etAuthor == null) {
        break missingId;
      }

      id = R.id.et_content;
      EditText etContent = ViewBindings.findChildViewById(rootView, id);
      if (etContent == null) {
        break missingId;
      }

      id = R.id.et_title;
      EditText etTitle = ViewBindings.findChildViewById(rootView, id);
      if (etTitle == null) {
        break missingId;
      }

      id = R.id.hsv_board;
      HorizontalScrollView hsvBoard = ViewBindings.findChildViewById(rootView, id);
      if (hsvBoard == null) {
        break missingId;
      }

      id = R.id.label_board;
      TextView labelBoard = ViewBindings.findChildViewById(rootView, id);
      if (labelBoard == null) {
        break missingId;
      }

      id = R.id.label_title;
      TextView labelTitle = ViewBindings.findChildViewById(rootView, id);
      if (labelTitle == null) {
        break missingId;
      }

      id = R.id.ll_boards;
      LinearLayout llBoards = ViewBindings.findChildViewById(rootView, id);
      if (llBoards == null) {
        break missingId;
      }

      // The cast to FrameLayout happens only after every lookup succeeded. A root of another type
      // fails here with ClassCastException.
      return new FragmentForumCreateBinding((FrameLayout) rootView, btnBack, btnSubmit, etAuthor,
          etContent, etTitle, hsvBoard, labelBoard, labelTitle, llBoards);
    }
    // getResourceName turns the numeric id into a readable package:type/name string for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
