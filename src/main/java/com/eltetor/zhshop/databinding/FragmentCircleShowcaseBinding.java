/*
 * Gives typed access to the fragment_circle_showcase layout under a FrameLayout root. The layout
 * has a circle area with an anchor view, a circle background, two ring images, a centre glow and
 * title, subtitle and hint text. It also has a ConstraintLayout dock with eight FrameLayout slots,
 * dock0 to dock7, beside eight icon TextViews, tvIcon0 to tvIcon7. As in the other bindings,
 * inflate leads to bind, which performs 26 lookups in a fixed order and either throws on the first
 * missing one or passes all views to the private constructor. Callers therefore receive either a
 * complete binding or an exception, never a partial one.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.eltetor.zhshop.R;

public final class FragmentCircleShowcaseBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as a plain View, so any view class with this ID satisfies the lookup.
   */
  @NonNull
  public final View anchor;

  @NonNull
  public final FrameLayout circleContainer;

  @NonNull
  public final ConstraintLayout clDock;

  /**
   * dock0 to dock7 share one type and differ only by their number suffix; code that iterates them
   * has to list the fields explicitly, since no array is provided.
   */
  @NonNull
  public final FrameLayout dock0;

  @NonNull
  public final FrameLayout dock1;

  @NonNull
  public final FrameLayout dock2;

  @NonNull
  public final FrameLayout dock3;

  @NonNull
  public final FrameLayout dock4;

  @NonNull
  public final FrameLayout dock5;

  @NonNull
  public final FrameLayout dock6;

  @NonNull
  public final FrameLayout dock7;

  @NonNull
  public final ImageView ivCenterGlow;

  /**
   * A Material ShapeableImageView, so a plain ImageView with this ID in the layout fails the cast
   * in bind.
   */
  @NonNull
  public final ShapeableImageView ivCircleBg;

  @NonNull
  public final ImageView ivRingMid;

  @NonNull
  public final ImageView ivRingOuter;

  @NonNull
  public final TextView tvCenterHint;

  @NonNull
  public final TextView tvCenterSubtitle;

  @NonNull
  public final TextView tvCenterTitle;

  /**
   * tvIcon0 to tvIcon7 pair by number with dock0 to dock7 only by naming; nothing in this class
   * links them.
   */
  @NonNull
  public final TextView tvIcon0;

  @NonNull
  public final TextView tvIcon1;

  @NonNull
  public final TextView tvIcon2;

  @NonNull
  public final TextView tvIcon3;

  @NonNull
  public final TextView tvIcon4;

  @NonNull
  public final TextView tvIcon5;

  @NonNull
  public final TextView tvIcon6;

  @NonNull
  public final TextView tvIcon7;

  /**
   * All 27 arguments are positional and many share a type, so swapping two dock or icon arguments
   * would still compile while mixing up their fields. The call in bind must keep this exact order.
   */
  private FragmentCircleShowcaseBinding(@NonNull FrameLayout rootView, @NonNull View anchor,
      @NonNull FrameLayout circleContainer, @NonNull ConstraintLayout clDock,
      @NonNull FrameLayout dock0, @NonNull FrameLayout dock1, @NonNull FrameLayout dock2,
      @NonNull FrameLayout dock3, @NonNull FrameLayout dock4, @NonNull FrameLayout dock5,
      @NonNull FrameLayout dock6, @NonNull FrameLayout dock7, @NonNull ImageView ivCenterGlow,
      @NonNull ShapeableImageView ivCircleBg, @NonNull ImageView ivRingMid,
      @NonNull ImageView ivRingOuter, @NonNull TextView tvCenterHint,
      @NonNull TextView tvCenterSubtitle, @NonNull TextView tvCenterTitle, @NonNull TextView tvIcon0,
      @NonNull TextView tvIcon1, @NonNull TextView tvIcon2, @NonNull TextView tvIcon3,
      @NonNull TextView tvIcon4, @NonNull TextView tvIcon5, @NonNull TextView tvIcon6,
      @NonNull TextView tvIcon7) {
    this.rootView = rootView;
    this.anchor = anchor;
    this.circleContainer = circleContainer;
    this.clDock = clDock;
    this.dock0 = dock0;
    this.dock1 = dock1;
    this.dock2 = dock2;
    this.dock3 = dock3;
    this.dock4 = dock4;
    this.dock5 = dock5;
    this.dock6 = dock6;
    this.dock7 = dock7;
    this.ivCenterGlow = ivCenterGlow;
    this.ivCircleBg = ivCircleBg;
    this.ivRingMid = ivRingMid;
    this.ivRingOuter = ivRingOuter;
    this.tvCenterHint = tvCenterHint;
    this.tvCenterSubtitle = tvCenterSubtitle;
    this.tvCenterTitle = tvCenterTitle;
    this.tvIcon0 = tvIcon0;
    this.tvIcon1 = tvIcon1;
    this.tvIcon2 = tvIcon2;
    this.tvIcon3 = tvIcon3;
    this.tvIcon4 = tvIcon4;
    this.tvIcon5 = tvIcon5;
    this.tvIcon6 = tvIcon6;
    this.tvIcon7 = tvIcon7;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCircleShowcaseBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, leaving the returned root unparented.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCircleShowcaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is false so the returned view is the layout root; attaching is handled just
    // after.
    View root = inflater.inflate(R.layout.fragment_circle_showcase, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCircleShowcaseBinding bind(@NonNull View rootView) {
    // Looks up each required view in order; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.anchor;
      // The search covers the descendants of rootView, so an ID placed only on the root view
      // itself would not be found.
      View anchor = ViewBindings.findChildViewById(rootView, id);
      if (anchor == null) {
        break missingId;
      }

      // Failing here, for example, leaves id set to R.id.circleContainer, and the thrown message
      // names circleContainer even though anchor was found.
      id = R.id.circleContainer;
      FrameLayout circleContainer = ViewBindings.findChildViewById(rootView, id);
      if (circleContainer == null) {
        break missingId;
      }

      id = R.id.clDock;
      ConstraintLayout clDock = ViewBindings.findChildViewById(rootView, id);
      if (clDock == null) {
        break missingId;
      }

      // The eight dock slots are checked in ascending order. If dock3 alone is absent, dock0 to
      // dock2 succeed, the break happens with id set to R.id.dock3, and nothing after it is looked
      // up.
      id = R.id.dock0;
      FrameLayout dock0 = ViewBindings.findChildViewById(rootView, id);
      if (dock0 == null) {
        break missingId;
      }

      id = R.id.dock1;
      FrameLayout dock1 = ViewBindings.findChildViewById(rootView, id);
      if (dock1 == null) {
        break missingId;
      }

      id = R.id.dock2;
      FrameLayout dock2 = ViewBindings.findChildViewById(rootView, id);
      if (dock2 == null) {
        break missingId;
      }

      id = R.id.dock3;
      FrameLayout dock3 = ViewBindings.findChildViewById(rootView, id);
      if (dock3 == null) {
        break missingId;
      }

      id = R.id.dock4;
      FrameLayout dock4 = ViewBindings.findChildViewById(rootView, id);
      if (dock4 == null) {
        break missingId;
      }

      id = R.id.dock5;
      FrameLayout dock5 = ViewBindings.findChildViewById(rootView, id);
      if (dock5 == null) {
        break missingId;
      }

      id = R.id.dock6;
      FrameLayout dock6 = ViewBindings.findChildViewById(rootView, id);
      if (dock6 == null) {
        break missingId;
      }

      id = R.id.dock7;
      FrameLayout dock7 = ViewBindings.findChildViewById(rootView, id);
      if (dock7 == null) {
        break missingId;
      }

      id = R.id.ivCenterGlow;
      ImageView ivCenterGlow = ViewBindings.findChildViewById(rootView, id);
      if (ivCenterGlow == null) {
        break missingId;
      }

      id = R.id.ivCircleBg;
      // The assignment casts to ShapeableImageView, so a view with this ID of another class throws
      // ClassCastException here instead of taking the missing-view path.
      ShapeableImageView ivCircleBg = ViewBindings.findChildViewById(rootView, id);
      if (ivCircleBg == null) {
        break missingId;
      }

      id = R.id.ivRingMid;
      ImageView ivRingMid = ViewBindings.findChildViewById(rootView, id);
      if (ivRingMid == null) {
        break missingId;
      }

      id = R.id.ivRingOuter;
      ImageView ivRingOuter = ViewBindings.findChildViewById(rootView, id);
      if (ivRingOuter == null) {
        break missingId;
      }

      id = R.id.tvCenterHint;
      TextView tvCenterHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCenterHint == null) {
        break missingId;
      }

      id = R.id.tvCenterSubtitle;
      TextView tvCenterSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCenterSubtitle == null) {
        break missingId;
      }

      id = R.id.tvCenterTitle;
      TextView tvCenterTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCenterTitle == null) {
        break missingId;
      }

      // The eight icon lookups come last, so a missing icon is reported only after every dock,
      // ring and centre view was found.
      id = R.id.tvIcon0;
      TextView tvIcon0 = ViewBindings.findChildViewById(rootView, id);
      if (tvIcon0 == null) {
        break missingId;
      }

      id = R.id.tvIcon1;
      TextView tvIcon1 = ViewBindings.findChildViewById(rootView, id);
      if (tvIcon1 == null) {
        break missingId;
      }

      id = R.id.tvIcon2;
      TextView tvIcon2 = ViewBindings.findChildViewById(rootView, id);
      if (tvIcon2 == null) {
        break missingId;
      }

      id = R.id.tvIcon3;
      TextView tvIcon3 = ViewBindings.findChildViewById(rootView, id);
      if (tvIcon3 == null) {
        break missingId;
      }

      id = R.id.tvIcon4;
      TextView tvIcon4 = ViewBindings.findChildViewById(rootView, id);
      if (tvIcon4 == null) {
        break missingId;
      }

      id = R.id.tvIcon5;
      TextView tvIcon5 = ViewBindings.findChildViewById(rootView, id);
      if (tvIcon5 == null) {
        break missingId;
      }

      id = R.id.tvIcon6;
      TextView tvIcon6 = ViewBindings.findChildViewById(rootView, id);
      if (tvIcon6 == null) {
        break missingId;
      }

      id = R.id.tvIcon7;
      TextView tvIcon7 = ViewBindings.findChildViewById(rootView, id);
      if (tvIcon7 == null) {
        break missingId;
      }

      // Reached only after all 26 lookups succeeded; the root must be a FrameLayout for the cast
      // to hold.
      return new FragmentCircleShowcaseBinding((FrameLayout) rootView, anchor, circleContainer,
          clDock, dock0, dock1, dock2, dock3, dock4, dock5, dock6, dock7, ivCenterGlow, ivCircleBg,
          ivRingMid, ivRingOuter, tvCenterHint, tvCenterSubtitle, tvCenterTitle, tvIcon0, tvIcon1,
          tvIcon2, tvIcon3, tvIcon4, tvIcon5, tvIcon6, tvIcon7);
    }
    // getResourceName gives the full name of the failed ID, so a missing dock3 yields a message
    // ending in "id/dock3".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
