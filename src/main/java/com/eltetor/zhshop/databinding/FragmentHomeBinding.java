/*
 * Maps the home screen layout onto typed view references, 20 of them required and 7 allowed to be
 * absent. The layout root is a CoordinatorLayout. Both inflate overloads end in bind, which
 * resolves all 27 ids in field order. A missing required view aborts with a NullPointerException
 * naming its id, while a missing optional view leaves its field null. Callers must null-check the
 * @Nullable fields (appBar, btnHome, fabScrollTop, ivBanner, labelApps, llRecommend,
 * llRecommendApps) before each use.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHLoadingView;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, already typed as CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @Nullable
  public final AppBarLayout appBar;

  @NonNull
  public final FrameLayout btnCategories;

  @Nullable
  public final FrameLayout btnHome;

  @NonNull
  public final FrameLayout btnMore;

  /**
   * dot0, dot1 and dot2 are held as plain View, so only View methods are available on them without
   * a cast.
   */
  @NonNull
  public final View dot0;

  @NonNull
  public final View dot1;

  @NonNull
  public final View dot2;

  @NonNull
  public final EditText etSearch;

  @Nullable
  public final FloatingActionButton fabScrollTop;

  @NonNull
  public final LinearLayout indicatorContainer;

  @Nullable
  public final ImageView ivBanner;

  @Nullable
  public final TextView labelApps;

  @NonNull
  public final LinearLayout llAnnouncement;

  @NonNull
  public final LinearLayout llAnnouncementList;

  @Nullable
  public final LinearLayout llRecommend;

  @Nullable
  public final LinearLayout llRecommendApps;

  @NonNull
  public final ZHLoadingView pbLoading;

  @NonNull
  public final RecyclerView rvApps;

  @NonNull
  public final NestedScrollView scrollContent;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final View toolbarArea;

  @NonNull
  public final TextView tvAnnouncementCount;

  /**
   * Held as a plain View rather than a TextView, so text cannot be set on it without a cast.
   */
  @NonNull
  public final View tvEmpty;

  /**
   * Typed as LinearLayout, a container; the error message itself is in tvErrorText.
   */
  @NonNull
  public final LinearLayout tvError;

  @NonNull
  public final TextView tvErrorText;

  @NonNull
  public final FrameLayout vpAds;

  @NonNull
  public final ViewPager vpAdsInner;

  /**
   * Private, so only bind calls it. Required arguments have been null-checked there, while the
   * optional ones may arrive null.
   */
  private FragmentHomeBinding(@NonNull CoordinatorLayout rootView, @Nullable AppBarLayout appBar,
      @NonNull FrameLayout btnCategories, @Nullable FrameLayout btnHome, @NonNull FrameLayout btnMore,
      @NonNull View dot0, @NonNull View dot1, @NonNull View dot2, @NonNull EditText etSearch,
      @Nullable FloatingActionButton fabScrollTop, @NonNull LinearLayout indicatorContainer,
      @Nullable ImageView ivBanner, @Nullable TextView labelApps, @NonNull LinearLayout llAnnouncement,
      @NonNull LinearLayout llAnnouncementList, @Nullable LinearLayout llRecommend,
      @Nullable LinearLayout llRecommendApps, @NonNull ZHLoadingView pbLoading,
      @NonNull RecyclerView rvApps, @NonNull NestedScrollView scrollContent,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull View toolbarArea,
      @NonNull TextView tvAnnouncementCount, @NonNull View tvEmpty, @NonNull LinearLayout tvError,
      @NonNull TextView tvErrorText, @NonNull FrameLayout vpAds, @NonNull ViewPager vpAdsInner) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.btnCategories = btnCategories;
    this.btnHome = btnHome;
    this.btnMore = btnMore;
    this.dot0 = dot0;
    this.dot1 = dot1;
    this.dot2 = dot2;
    this.etSearch = etSearch;
    this.fabScrollTop = fabScrollTop;
    this.indicatorContainer = indicatorContainer;
    this.ivBanner = ivBanner;
    this.labelApps = labelApps;
    this.llAnnouncement = llAnnouncement;
    this.llAnnouncementList = llAnnouncementList;
    this.llRecommend = llRecommend;
    this.llRecommendApps = llRecommendApps;
    this.pbLoading = pbLoading;
    this.rvApps = rvApps;
    this.scrollContent = scrollContent;
    this.swipeRefresh = swipeRefresh;
    this.toolbarArea = toolbarArea;
    this.tvAnnouncementCount = tvAnnouncementCount;
    this.tvEmpty = tvEmpty;
    this.tvError = tvError;
    this.tvErrorText = tvErrorText;
    this.vpAds = vpAds;
    this.vpAdsInner = vpAdsInner;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root is returned detached and without
    // parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the layout root rather than the parent. A given
    // parent still supplies layout params for it.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block with its id kept for the error message;
    // optional views may stay null.
    int id;
    missingId: {
      // Optional lookup with no break. If app_bar is absent, appBar stays null and the next line
      // overwrites id, so an optional id can never be the one reported.
      id = R.id.app_bar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);

      // First required check. If btn_categories is absent, id still equals R.id.btn_categories at
      // the break, and the message names it.
      id = R.id.btn_categories;
      FrameLayout btnCategories = ViewBindings.findChildViewById(rootView, id);
      if (btnCategories == null) {
        break missingId;
      }

      // Optional, like app_bar. A missing btn_home leaves btnHome null and the lookup carries on
      // to btn_more.
      id = R.id.btn_home;
      FrameLayout btnHome = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btn_more;
      FrameLayout btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.dot_0;
      View dot0 = ViewBindings.findChildViewById(rootView, id);
      if (dot0 == null) {
        break missingId;
      }

      id = R.id.dot_1;
      View dot1 = ViewBindings.findChildViewById(rootView, id);
      if (dot1 == null) {
        break missingId;
      }

      id = R.id.dot_2;
      View dot2 = ViewBindings.findChildViewById(rootView, id);
      if (dot2 == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      // Optional. fabScrollTop is null whenever fab_scroll_top is not in the tree.
      id = R.id.fab_scroll_top;
      FloatingActionButton fabScrollTop = ViewBindings.findChildViewById(rootView, id);

      id = R.id.indicator_container;
      LinearLayout indicatorContainer = ViewBindings.findChildViewById(rootView, id);
      if (indicatorContainer == null) {
        break missingId;
      }

      // iv_banner and label_apps are both optional, so either may end up null without affecting
      // the required checks after them.
      id = R.id.iv_banner;
      ImageView ivBanner = ViewBindings.findChildViewById(rootView, id);

      id = R.id.label_apps;
      TextView labelApps = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ll_announcement;
      LinearLayout llAnnouncement = ViewBindings.findChildViewById(rootView, id);
      if (llAnnouncement == null) {
        break missingId;
      }

      id = R.id.ll_announcement_list;
      LinearLayout llAnnouncementList = ViewBindings.findChildViewById(rootView, id);
      if (llAnnouncementList == null) {
        break missingId;
      }

      // ll_recommend and ll_recommend_apps are looked up separately, so either one can be present
      // while the other is null.
      id = R.id.ll_recommend;
      LinearLayout llRecommend = ViewBindings.findChildViewById(rootView, id);

      id = R.id.ll_recommend_apps;
      LinearLayout llRecommendApps = ViewBindings.findChildViewById(rootView, id);

      id = R.id.pb_loading;
      ZHLoadingView pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.rv_apps;
      RecyclerView rvApps = ViewBindings.findChildViewById(rootView, id);
      if (rvApps == null) {
        break missingId;
      }

      id = R.id.scroll_content;
      NestedScrollView scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar_area;
      View toolbarArea = ViewBindings.findChildViewById(rootView, id);
      if (toolbarArea == null) {
        break missingId;
      }

      id = R.id.tv_announcement_count;
      TextView tvAnnouncementCount = ViewBindings.findChildViewById(rootView, id);
      if (tvAnnouncementCount == null) {
        break missingId;
      }

      // Looked up as a plain View, so any view type with this id satisfies the check.
      id = R.id.tv_empty;
      View tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_error;
      LinearLayout tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tv_error_text;
      TextView tvErrorText = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorText == null) {
        break missingId;
      }

      id = R.id.vp_ads;
      FrameLayout vpAds = ViewBindings.findChildViewById(rootView, id);
      if (vpAds == null) {
        break missingId;
      }

      id = R.id.vp_ads_inner;
      ViewPager vpAdsInner = ViewBindings.findChildViewById(rootView, id);
      if (vpAdsInner == null) {
        break missingId;
      }

      // Optional fields pass through as whatever the lookup returned, null included. The
      // CoordinatorLayout cast throws ClassCastException if the layout root has another type, and
      // it runs only after all 20 required views are found.
      return new FragmentHomeBinding((CoordinatorLayout) rootView, appBar, btnCategories, btnHome,
          btnMore, dot0, dot1, dot2, etSearch, fabScrollTop, indicatorContainer, ivBanner,
          labelApps, llAnnouncement, llAnnouncementList, llRecommend, llRecommendApps, pbLoading,
          rvApps, scrollContent, swipeRefresh, toolbarArea, tvAnnouncementCount, tvEmpty, tvError,
          tvErrorText, vpAds, vpAdsInner);
    }
    // Reached only through a break, so id holds a required view's id. Resources converts it to its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
