/*
 * Binds the views of the announcement bottom-sheet layout to typed fields, so callers reach them
 * without repeated lookups. Either inflate overload creates the layout and hands its root to bind.
 * bind finds each child by id in a fixed order and builds the instance only when every one is
 * found; otherwise it throws, naming the first id that was absent. The root must be a
 * LinearLayout, and rootAnnouncement ends up as that same root object, so it and getRoot() refer
 * to one view.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHButton;

public final class LayoutAnnouncementBottomSheetBinding implements ViewBinding {
  /**
   * Root returned by getRoot(); it is private, so callers reach it only through that method.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout btnClose;

  @NonNull
  public final ZHButton btnCloseAction;

  @NonNull
  public final ZHButton btnCopy;

  /**
   * Not looked up by id: bind assigns the root itself here, so this is the same object as
   * rootView.
   */
  @NonNull
  public final LinearLayout rootAnnouncement;

  @NonNull
  public final NestedScrollView scrollContent;

  @NonNull
  public final TextView tvDetailContent;

  @NonNull
  public final TextView tvDetailDate;

  @NonNull
  public final TextView tvDetailMeta;

  @NonNull
  public final TextView tvDetailTitle;

  @NonNull
  public final TextView tvDetailType;

  private LayoutAnnouncementBottomSheetBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout btnClose, @NonNull ZHButton btnCloseAction, @NonNull ZHButton btnCopy,
      @NonNull LinearLayout rootAnnouncement, @NonNull NestedScrollView scrollContent,
      @NonNull TextView tvDetailContent, @NonNull TextView tvDetailDate,
      @NonNull TextView tvDetailMeta, @NonNull TextView tvDetailTitle,
      @NonNull TextView tvDetailType) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnCloseAction = btnCloseAction;
    this.btnCopy = btnCopy;
    this.rootAnnouncement = rootAnnouncement;
    this.scrollContent = scrollContent;
    this.tvDetailContent = tvDetailContent;
    this.tvDetailDate = tvDetailDate;
    this.tvDetailMeta = tvDetailMeta;
    this.tvDetailTitle = tvDetailTitle;
    this.tvDetailType = tvDetailType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAnnouncementBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAnnouncementBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the inflater build layout params from the
    // parent without adding the view. Attaching, if asked for, happens in the next step. A true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.layout_announcement_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAnnouncementBottomSheetBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the missing one.
    int id;
    // Labelled block: each failed lookup breaks out to the error path below and skips the
    // constructor, while a full set of matches returns from inside.
    missingId: {
      id = R.id.btn_close;
      FrameLayout btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_close_action;
      ZHButton btnCloseAction = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseAction == null) {
        break missingId;
      }

      id = R.id.btn_copy;
      ZHButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      // The root itself serves as rootAnnouncement. If the inflated root is not a LinearLayout,
      // this cast throws ClassCastException before the remaining lookups run.
      LinearLayout rootAnnouncement = (LinearLayout) rootView;

      id = R.id.scroll_content;
      NestedScrollView scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.tv_detail_content;
      TextView tvDetailContent = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailContent == null) {
        break missingId;
      }

      id = R.id.tv_detail_date;
      TextView tvDetailDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailDate == null) {
        break missingId;
      }

      id = R.id.tv_detail_meta;
      TextView tvDetailMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailMeta == null) {
        break missingId;
      }

      id = R.id.tv_detail_title;
      TextView tvDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailTitle == null) {
        break missingId;
      }

      id = R.id.tv_detail_type;
      TextView tvDetailType = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailType == null) {
        break missingId;
      }

      return new LayoutAnnouncementBottomSheetBinding((LinearLayout) rootView, btnClose,
          btnCloseAction, btnCopy, rootAnnouncement, scrollContent, tvDetailContent, tvDetailDate,
          tvDetailMeta, tvDetailTitle, tvDetailType);
    }
    // Reached only through break, with id still holding the lookup that failed. For example, a
    // layout lacking tv_detail_meta reports that name even though the views checked before it were
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
