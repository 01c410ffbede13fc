/*
 * Holds direct references to the views of the app detail layout that carry the IDs listed here, so
 * screen code can reach each one as a final field instead of looking it up. inflate builds the
 * view tree from R.layout.fragment_app_detail, optionally adds it to a parent, and hands the root
 * to bind. bind looks up each required ID under that root in a fixed order and passes the results
 * by position to the private constructor, which only stores them. If any ID is not found, bind
 * stops at that one and throws, so none of the view fields of a returned binding is null. getRoot
 * returns the CoordinatorLayout at the top of the tree.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHBackButton;
import com.eltetor.zhshop.ui.widget.ZHLoadingView;

/**
 * 应用详情 Fragment 的 ViewBinding 类
 */
public final class FragmentAppDetailBinding implements ViewBinding {
    /**
     * The layout's top-level view, kept private and exposed through getRoot. bind fills it by
     * casting the view it was handed, so it is the same object the caller passed in or that
     * inflate created.
     */
    private final CoordinatorLayout rootView;

    /**
     * Each public field is final and set once in the constructor. bind fills it with the view
     * found under the ID whose snake-case name matches the field's camel-case name; for example,
     * appBar comes from R.id.app_bar and btnAddReview from R.id.btn_add_review.
     */
    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final TextView btnAddReview;

    /**
     * Typed as the app's ZHBackButton rather than a platform widget. In bind the lookup assigns to
     * this type, so a view of another class carrying R.id.btn_back fails with ClassCastException
     * instead of the missing-view error.
     */
    @NonNull
    public final ZHBackButton btnBack;

    /**
     * The button fields from btnAddReview to btnUninstall are typed as TextView, so any TextView
     * subclass with those IDs passes the lookup. Code that needs methods of a narrower class would
     * have to cast.
     */
    @NonNull
    public final TextView btnCopyLink;

    @NonNull
    public final TextView btnDelete;

    @NonNull
    public final TextView btnDownload;

    @NonNull
    public final TextView btnInstall;

    @NonNull
    public final TextView btnLike;

    @NonNull
    public final TextView btnOpenApp;

    @NonNull
    public final TextView btnReport;

    @NonNull
    public final TextView btnSubscribe;

    @NonNull
    public final TextView btnUninstall;

    /**
     * Found by its ID alone, like appBar and toolbar. The binding does not check how these three
     * nest, only that each exists somewhere under the root.
     */
    @NonNull
    public final CollapsingToolbarLayout collapsingToolbar;

    /**
     * The binding records no parent-child relation between hsvTags and llTags; each is checked and
     * stored on its own.
     */
    @NonNull
    public final HorizontalScrollView hsvTags;

    @NonNull
    public final ImageView ivAppBanner;

    @NonNull
    public final ImageView ivAppIcon;

    /**
     * This field keeps the ll prefix of the LinearLayout fields but is declared as CardView,
     * matching the local that bind assigns for R.id.ll_changelog. Changing the element's class in
     * the layout means changing this type, the constructor parameter and the local in bind
     * together.
     */
    @NonNull
    public final CardView llChangelog;

    /**
     * The fields from llDescription to llVersions are typed as LinearLayout. Under the cast rule
     * in bind, another ViewGroup class carrying one of these IDs fails with ClassCastException.
     */
    @NonNull
    public final LinearLayout llDescription;

    @NonNull
    public final LinearLayout llDownloadActions;

    @NonNull
    public final LinearLayout llDownloadStats;

    @NonNull
    public final LinearLayout llLikeRow;

    @NonNull
    public final LinearLayout llPermissions;

    @NonNull
    public final LinearLayout llSafetyScore;

    @NonNull
    public final LinearLayout llSafetyTags;

    @NonNull
    public final LinearLayout llScreenshots;

    @NonNull
    public final LinearLayout llSecondaryActions;

    @NonNull
    public final LinearLayout llStatsTrend;

    @NonNull
    public final LinearLayout llTags;

    @NonNull
    public final LinearLayout llVersions;

    /**
     * pbDownloadDetail and pbSafetyScore are platform ProgressBar views. The field named
     * progressBar below is the app's ZHLoadingView; its name comes from R.id.progress_bar, not
     * from its type.
     */
    @NonNull
    public final ProgressBar pbDownloadDetail;

    @NonNull
    public final ProgressBar pbSafetyScore;

    @NonNull
    public final ZHLoadingView progressBar;

    /**
     * There are fifteen TableRow fields, rowCategory through rowZone, and each has a tvInfo
     * TextView of the same suffix. All are looked up separately, so the binding never checks that
     * a value view lies inside the row of the same name.
     */
    @NonNull
    public final TableRow rowCategory;

    @NonNull
    public final TableRow rowCreated;

    @NonNull
    public final TableRow rowDeveloper;

    @NonNull
    public final TableRow rowDpi;

    @NonNull
    public final TableRow rowEmail;

    @NonNull
    public final TableRow rowLanguages;

    @NonNull
    public final TableRow rowLicense;

    @NonNull
    public final TableRow rowOs;

    @NonNull
    public final TableRow rowScreens;

    @NonNull
    public final TableRow rowSlug;

    @NonNull
    public final TableRow rowSource;

    @NonNull
    public final TableRow rowStatus;

    @NonNull
    public final TableRow rowUpdate;

    @NonNull
    public final TableRow rowWebsite;

    @NonNull
    public final TableRow rowZone;

    /**
     * There are four RecyclerView fields: rvPermissions, rvReviews, rvScreenshots and rvVersions.
     * The binding only locates them and sets no adapter or layout manager, so the code using the
     * binding must attach both before any items show.
     */
    @NonNull
    public final RecyclerView rvPermissions;

    @NonNull
    public final RecyclerView rvReviews;

    @NonNull
    public final RecyclerView rvScreenshots;

    @NonNull
    public final RecyclerView rvVersions;

    /**
     * Looked up on its own like the rows, so its presence is checked independently of theirs.
     */
    @NonNull
    public final TableLayout tlInfo;

    /**
     * This is the androidx.appcompat Toolbar, not the platform android.widget.Toolbar. A platform
     * Toolbar under R.id.toolbar fails the cast in bind.
     */
    @NonNull
    public final Toolbar toolbar;

    /**
     * The TextView fields from tvAppName to tvStatsPeriod make up most of the binding. Because
     * they all share one type, they are the easiest to swap by mistake in the constructor's
     * parameter and argument lists.
     */
    @NonNull
    public final TextView tvAppName;

    @NonNull
    public final TextView tvAppVersion;

    @NonNull
    public final TextView tvChangelog;

    @NonNull
    public final TextView tvDescription;

    @NonNull
    public final TextView tvDownloadCount;

    /**
     * This is the first of the fifteen tvInfo fields. Each pairs by suffix with one of the row
     * TableRow fields above.
     */
    @NonNull
    public final TextView tvInfoCategory;

    @NonNull
    public final TextView tvInfoCreated;

    @NonNull
    public final TextView tvInfoDeveloper;

    @NonNull
    public final TextView tvInfoDpi;

    @NonNull
    public final TextView tvInfoEmail;

    @NonNull
    public final TextView tvInfoLanguages;

    @NonNull
    public final TextView tvInfoLicense;

    @NonNull
    public final TextView tvInfoOs;

    @NonNull
    public final TextView tvInfoScreens;

    @NonNull
    public final TextView tvInfoSlug;

    @NonNull
    public final TextView tvInfoSource;

    @NonNull
    public final TextView tvInfoStatus;

    @NonNull
    public final TextView tvInfoUpdate;

    @NonNull
    public final TextView tvInfoWebsite;

    @NonNull
    public final TextView tvInfoZone;

    @NonNull
    public final TextView tvLikeCount;

    @NonNull
    public final TextView tvPackageSize;

    @NonNull
    public final TextView tvPermissionsCount;

    @NonNull
    public final TextView tvRating;

    @NonNull
    public final TextView tvSafetyAnalysis;

    @NonNull
    public final TextView tvSafetyDangerous;

    @NonNull
    public final TextView tvSafetyPerms;

    @NonNull
    public final TextView tvSafetyScore;

    @NonNull
    public final TextView tvScreenshotIndicator;

    @NonNull
    public final TextView tvShortDesc;

    /**
     * tvStatsAllTime, tvStatsPeak, tvStatsPeakDate and tvStatsPeriod are the last four fields,
     * parameters and lookups. A new view whose ID sorts after theirs goes after them in all of
     * those places.
     */
    @NonNull
    public final TextView tvStatsAllTime;

    @NonNull
    public final TextView tvStatsPeak;

    @NonNull
    public final TextView tvStatsPeakDate;

    @NonNull
    public final TextView tvStatsPeriod;

    /**
     * Private, so instances come only from bind, which guarantees the missing-view checks ran
     * first. Parameters are positional and many share the TextView type, so this order must match
     * the argument list in bind exactly. Swapping two entries of the same type still compiles but
     * wires each field to the other's view.
     */
    private FragmentAppDetailBinding(@NonNull CoordinatorLayout rootView,
            @NonNull AppBarLayout appBar, @NonNull TextView btnAddReview, @NonNull ZHBackButton btnBack,
            @NonNull TextView btnCopyLink, @NonNull TextView btnDelete, @NonNull TextView btnDownload,
            @NonNull TextView btnInstall, @NonNull TextView btnLike, @NonNull TextView btnOpenApp,
            @NonNull TextView btnReport, @NonNull TextView btnSubscribe, @NonNull TextView btnUninstall,
            @NonNull CollapsingToolbarLayout collapsingToolbar, @NonNull HorizontalScrollView hsvTags,
            @NonNull ImageView ivAppBanner, @NonNull ImageView ivAppIcon, @NonNull CardView llChangelog,
            @NonNull LinearLayout llDescription, @NonNull LinearLayout llDownloadActions,
            @NonNull LinearLayout llDownloadStats, @NonNull LinearLayout llLikeRow,
            @NonNull LinearLayout llPermissions, @NonNull LinearLayout llSafetyScore,
            @NonNull LinearLayout llSafetyTags, @NonNull LinearLayout llScreenshots,
            @NonNull LinearLayout llSecondaryActions, @NonNull LinearLayout llStatsTrend,
            @NonNull LinearLayout llTags, @NonNull LinearLayout llVersions,
            @NonNull ProgressBar pbDownloadDetail, @NonNull ProgressBar pbSafetyScore,
            @NonNull ZHLoadingView progressBar, @NonNull TableRow rowCategory,
            @NonNull TableRow rowCreated, @NonNull TableRow rowDeveloper, @NonNull TableRow rowDpi,
            @NonNull TableRow rowEmail, @NonNull TableRow rowLanguages, @NonNull TableRow rowLicense,
            @NonNull TableRow rowOs, @NonNull TableRow rowScreens, @NonNull TableRow rowSlug,
            @NonNull TableRow rowSource, @NonNull TableRow rowStatus, @NonNull TableRow rowUpdate,
            @NonNull TableRow rowWebsite, @NonNull TableRow rowZone, @NonNull RecyclerView rvPermissions,
            @NonNull RecyclerView rvReviews, @NonNull RecyclerView rvScreenshots,
            @NonNull RecyclerView rvVersions, @NonNull TableLayout tlInfo, @NonNull Toolbar toolbar,
            @NonNull TextView tvAppName, @NonNull TextView tvAppVersion, @NonNull TextView tvChangelog,
            @NonNull TextView tvDescription, @NonNull TextView tvDownloadCount,
            @NonNull TextView tvInfoCategory, @NonNull TextView tvInfoCreated,
            @NonNull TextView tvInfoDeveloper, @NonNull TextView tvInfoDpi, @NonNull TextView tvInfoEmail,
            @NonNull TextView tvInfoLanguages, @NonNull TextView tvInfoLicense,
            @NonNull TextView tvInfoOs, @NonNull TextView tvInfoScreens, @NonNull TextView tvInfoSlug,
            @NonNull TextView tvInfoSource, @NonNull TextView tvInfoStatus,
            @NonNull TextView tvInfoUpdate, @NonNull TextView tvInfoWebsite,
            @NonNull TextView tvInfoZone, @NonNull TextView tvLikeCount, @NonNull TextView tvPackageSize,
            @NonNull TextView tvPermissionsCount, @NonNull TextView tvRating,
            @NonNull TextView tvSafetyAnalysis, @NonNull TextView tvSafetyDangerous,
            @NonNull TextView tvSafetyPerms, @NonNull TextView tvSafetyScore,
            @NonNull TextView tvScreenshotIndicator, @NonNull TextView tvShortDesc,
            @NonNull TextView tvStatsAllTime, @NonNull TextView tvStatsPeak,
            @NonNull TextView tvStatsPeakDate, @NonNull TextView tvStatsPeriod) {
        // These are plain assignments with no checks; they rely on bind to have rejected nulls.
        // Because every field is final, this is the only place each one is set, and none can be
        // rebound later.
        this.rootView = rootView;
        this.appBar = appBar;
        this.btnAddReview = btnAddReview;
        this.btnBack = btnBack;
        this.btnCopyLink = btnCopyLink;
        this.btnDelete = btnDelete;
        this.btnDownload = btnDownload;
        this.btnInstall = btnInstall;
        this.btnLike = btnLike;
        this.btnOpenApp = btnOpenApp;
        this.btnReport = btnReport;
        this.btnSubscribe = btnSubscribe;
        this.btnUninstall = btnUninstall;
        this.collapsingToolbar = collapsingToolbar;
        this.hsvTags = hsvTags;
        this.ivAppBanner = ivAppBanner;
        this.ivAppIcon = ivAppIcon;
        this.llChangelog = llChangelog;
        this.llDescription = llDescription;
        this.llDownloadActions = llDownloadActions;
        this.llDownloadStats = llDownloadStats;
        this.llLikeRow = llLikeRow;
        this.llPermissions = llPermissions;
        this.llSafetyScore = llSafetyScore;
        this.llSafetyTags = llSafetyTags;
        this.llScreenshots = llScreenshots;
        this.llSecondaryActions = llSecondaryActions;
        this.llStatsTrend = llStatsTrend;
        this.llTags = llTags;
        this.llVersions = llVersions;
        this.pbDownloadDetail = pbDownloadDetail;
        this.pbSafetyScore = pbSafetyScore;
        this.progressBar = progressBar;
        this.rowCategory = rowCategory;
        this.rowCreated = rowCreated;
        this.rowDeveloper = rowDeveloper;
        this.rowDpi = rowDpi;
        this.rowEmail = rowEmail;
        this.rowLanguages = rowLanguages;
        this.rowLicense = rowLicense;
        this.rowOs = rowOs;
        this.rowScreens = rowScreens;
        this.rowSlug = rowSlug;
        this.rowSource = rowSource;
        this.rowStatus = rowStatus;
        this.rowUpdate = rowUpdate;
        this.rowWebsite = rowWebsite;
        this.rowZone = rowZone;
        this.rvPermissions = rvPermissions;
        this.rvReviews = rvReviews;
        this.rvScreenshots = rvScreenshots;
        this.rvVersions = rvVersions;
        this.tlInfo = tlInfo;
        this.toolbar = toolbar;
        this.tvAppName = tvAppName;
        this.tvAppVersion = tvAppVersion;
        this.tvChangelog = tvChangelog;
        this.tvDescription = tvDescription;
        this.tvDownloadCount = tvDownloadCount;
        this.tvInfoCategory = tvInfoCategory;
        this.tvInfoCreated = tvInfoCreated;
        this.tvInfoDeveloper = tvInfoDeveloper;
        this.tvInfoDpi = tvInfoDpi;
        this.tvInfoEmail = tvInfoEmail;
        this.tvInfoLanguages = tvInfoLanguages;
        this.tvInfoLicense = tvInfoLicense;
        this.tvInfoOs = tvInfoOs;
        this.tvInfoScreens = tvInfoScreens;
        this.tvInfoSlug = tvInfoSlug;
        this.tvInfoSource = tvInfoSource;
        this.tvInfoStatus = tvInfoStatus;
        this.tvInfoUpdate = tvInfoUpdate;
        this.tvInfoWebsite = tvInfoWebsite;
        this.tvInfoZone = tvInfoZone;
        this.tvLikeCount = tvLikeCount;
        this.tvPackageSize = tvPackageSize;
        this.tvPermissionsCount = tvPermissionsCount;
        this.tvRating = tvRating;
        this.tvSafetyAnalysis = tvSafetyAnalysis;
        this.tvSafetyDangerous = tvSafetyDangerous;
        this.tvSafetyPerms = tvSafetyPerms;
        this.tvSafetyScore = tvSafetyScore;
        this.tvScreenshotIndicator = tvScreenshotIndicator;
        this.tvShortDesc = tvShortDesc;
        this.tvStatsAllTime = tvStatsAllTime;
        this.tvStatsPeak = tvStatsPeak;
        this.tvStatsPeakDate = tvStatsPeakDate;
        // This is the last assignment. The constructor only stores references and sets up no
        // listeners or view state.
        this.tvStatsPeriod = tvStatsPeriod;
    }

    /**
     * Meets ViewBinding with a covariant return type, so callers get the CoordinatorLayout without
     * a cast. Every call returns the same object, the one stored at construction.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Convenience form for callers with no container. It passes a null parent and false, so the
     * tree gets no parent LayoutParams and is not attached anywhere; placing getRoot() in a
     * hierarchy is left to whoever uses it.
     */
    @NonNull
    public static FragmentAppDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates instead of repeating the inflate-then-bind steps, so both overloads run the
        // same lookups and fail the same way.
        return inflate(inflater, null, false);
    }

    /**
     * Builds the layout and binds it. When attachToParent is true, parent must not be null,
     * because it is used directly for addView. When attachToParent is false, parent may be null
     * and is used only while inflating.
     */
    @NonNull
    public static FragmentAppDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false even when attaching. LayoutInflater then uses parent
        // only to create matching LayoutParams and returns the layout's own root. bind needs that
        // root, whereas inflating with true would return parent instead.
        View root = inflater.inflate(R.layout.fragment_app_detail, parent, false);
        if (attachToParent) {
            // Adding the view after inflation keeps root as the value to bind. With a null parent
            // this call would throw, which is why attachToParent true needs a parent.
            parent.addView(root);
        }
        // All ID checks happen here, after the addView above. When attachToParent is true and a
        // required view is missing, the exception comes after root has already been added to
        // parent.
        return bind(root);
    }

    /**
     * Accepts a root that already exists, such as one inflated elsewhere. rootView must be a
     * CoordinatorLayout, because the constructor call casts it, and every ID below must be found
     * under it, or the method throws. Nothing is cached, so each call repeats every lookup.
     */
    @NonNull
    public static FragmentAppDetailBinding bind(@NonNull View rootView) {
        // The ID of the view that is looked up last; reported if it is missing
        int id;
        // This labelled block works as a jump target. Each failed lookup breaks out of it,
        // skipping the constructor call and falling through to the exception. Success returns from
        // inside the block, so the code after it runs only on failure.
        missingId: {
            // id is reassigned before every lookup so that, after a break, it still holds the ID
            // that came back null. For example, if the layout had no R.id.btn_like, the lookups
            // for app_bar through btn_install succeed. id then becomes R.id.btn_like, that lookup
            // returns null, and the exception names btn_like.
            id = R.id.app_bar;
            // findChildViewById searches rootView's descendants. Its generic result is cast to the
            // local's declared type, so a view of the wrong class fails here with
            // ClassCastException rather than being reported as missing.
            AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
            // Checking stops at the first null, and later IDs are not looked up. If several views
            // are absent, only the earliest in this order is reported, and adding it can reveal
            // the next.
            if (appBar == null) {
                break missingId;
            }
            // Lookups run in alphabetical order of ID name, which is also the order of the fields
            // and constructor parameters. Adding a view means adding a field, a parameter, an
            // assignment, a lookup block and an argument, each at the matching position.
            id = R.id.btn_add_review;
            TextView btnAddReview = ViewBindings.findChildViewById(rootView, id);
            if (btnAddReview == null) {
                break missingId;
            }
            id = R.id.btn_back;
            ZHBackButton btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }
            id = R.id.btn_copy_link;
            TextView btnCopyLink = ViewBindings.findChildViewById(rootView, id);
            if (btnCopyLink == null) {
                break missingId;
            }
            id = R.id.btn_delete;
            TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnDelete == null) {
                break missingId;
            }
            id = R.id.btn_download;
            TextView btnDownload = ViewBindings.findChildViewById(rootView, id);
            if (btnDownload == null) {
                break missingId;
            }
            id = R.id.btn_install;
            TextView btnInstall = ViewBindings.findChildViewById(rootView, id);
            if (btnInstall == null) {
                break missingId;
            }
            id = R.id.btn_like;
            TextView btnLike = ViewBindings.findChildViewById(rootView, id);
            if (btnLike == null) {
                break missingId;
            }
            id = R.id.btn_open_app;
            TextView btnOpenApp = ViewBindings.findChildViewById(rootView, id);
            if (btnOpenApp == null) {
                break missingId;
            }
            id = R.id.btn_report;
            TextView btnReport = ViewBindings.findChildViewById(rootView, id);
            if (btnReport == null) {
                break missingId;
            }
            id = R.id.btn_subscribe;
            TextView btnSubscribe = ViewBindings.findChildViewById(rootView, id);
            if (btnSubscribe == null) {
                break missingId;
            }
            id = R.id.btn_uninstall;
            TextView btnUninstall = ViewBindings.findChildViewById(rootView, id);
            if (btnUninstall == null) {
                break missingId;
            }
            id = R.id.collapsing_toolbar;
            CollapsingToolbarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
            if (collapsingToolbar == null) {
                break missingId;
            }
            id = R.id.hsv_tags;
            HorizontalScrollView hsvTags = ViewBindings.findChildViewById(rootView, id);
            if (hsvTags == null) {
                break missingId;
            }
            id = R.id.iv_app_banner;
            ImageView ivAppBanner = ViewBindings.findChildViewById(rootView, id);
            if (ivAppBanner == null) {
                break missingId;
            }
            id = R.id.iv_app_icon;
            ImageView ivAppIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivAppIcon == null) {
                break missingId;
            }
            // The local is declared as CardView to match the field. The variable and ID keep the
            // ll prefix, so here the prefix does not mean a LinearLayout.
            id = R.id.ll_changelog;
            CardView llChangelog = ViewBindings.findChildViewById(rootView, id);
            if (llChangelog == null) {
                break missingId;
            }
            id = R.id.ll_description;
            LinearLayout llDescription = ViewBindings.findChildViewById(rootView, id);
            if (llDescription == null) {
                break missingId;
            }
            id = R.id.ll_download_actions;
            LinearLayout llDownloadActions = ViewBindings.findChildViewById(rootView, id);
            if (llDownloadActions == null) {
                break missingId;
            }
            id = R.id.ll_download_stats;
            LinearLayout llDownloadStats = ViewBindings.findChildViewById(rootView, id);
            if (llDownloadStats == null) {
                break missingId;
            }
            id = R.id.ll_like_row;
            LinearLayout llLikeRow = ViewBindings.findChildViewById(rootView, id);
            if (llLikeRow == null) {
                break missingId;
            }
            id = R.id.ll_permissions;
            LinearLayout llPermissions = ViewBindings.findChildViewById(rootView, id);
            if (llPermissions == null) {
                break missingId;
            }
            id = R.id.ll_safety_score;
            LinearLayout llSafetyScore = ViewBindings.findChildViewById(rootView, id);
            if (llSafetyScore == null) {
                break missingId;
            }
            id = R.id.ll_safety_tags;
            LinearLayout llSafetyTags = ViewBindings.findChildViewById(rootView, id);
            if (llSafetyTags == null) {
                break missingId;
            }
            id = R.id.ll_screenshots;
            LinearLayout llScreenshots = ViewBindings.findChildViewById(rootView, id);
            if (llScreenshots == null) {
                break missingId;
            }
            id = R.id.ll_secondary_actions;
            LinearLayout llSecondaryActions = ViewBindings.findChildViewById(rootView, id);
            if (llSecondaryActions == null) {
                break missingId;
            }
            id = R.id.ll_stats_trend;
            LinearLayout llStatsTrend = ViewBindings.findChildViewById(rootView, id);
            if (llStatsTrend == null) {
                break missingId;
            }
            id = R.id.ll_tags;
            LinearLayout llTags = ViewBindings.findChildViewById(rootView, id);
            if (llTags == null) {
                break missingId;
            }
            id = R.id.ll_versions;
            LinearLayout llVersions = ViewBindings.findChildViewById(rootView, id);
            if (llVersions == null) {
                break missingId;
            }
            id = R.id.pb_download_detail;
            ProgressBar pbDownloadDetail = ViewBindings.findChildViewById(rootView, id);
            if (pbDownloadDetail == null) {
                break missingId;
            }
            id = R.id.pb_safety_score;
            ProgressBar pbSafetyScore = ViewBindings.findChildViewById(rootView, id);
            if (pbSafetyScore == null) {
                break missingId;
            }
            // The local for R.id.progress_bar is a ZHLoadingView. A platform ProgressBar carrying
            // this ID fails the cast here, even though the two pb lookups above accept one.
            id = R.id.progress_bar;
            ZHLoadingView progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }
            // The TableRow lookups start here. Each row is checked by itself, so a row present
            // without its tvInfo value view passes here and fails later at that view's own lookup.
            id = R.id.row_category;
            TableRow rowCategory = ViewBindings.findChildViewById(rootView, id);
            if (rowCategory == null) {
                break missingId;
            }
            id = R.id.row_created;
            TableRow rowCreated = ViewBindings.findChildViewById(rootView, id);
            if (rowCreated == null) {
                break missingId;
            }
            id = R.id.row_developer;
            TableRow rowDeveloper = ViewBindings.findChildViewById(rootView, id);
            if (rowDeveloper == null) {
                break missingId;
            }
            id = R.id.row_dpi;
            TableRow rowDpi = ViewBindings.findChildViewById(rootView, id);
            if (rowDpi == null) {
                break missingId;
            }
            id = R.id.row_email;
            TableRow rowEmail = ViewBindings.findChildViewById(rootView, id);
            if (rowEmail == null) {
                break missingId;
            }
            id = R.id.row_languages;
            TableRow rowLanguages = ViewBindings.findChildViewById(rootView, id);
            if (rowLanguages == null) {
                break missingId;
            }
            id = R.id.row_license;
            TableRow rowLicense = ViewBindings.findChildViewById(rootView, id);
            if (rowLicense == null) {
                break missingId;
            }
            id = R.id.row_os;
            TableRow rowOs = ViewBindings.findChildViewById(rootView, id);
            if (rowOs == null) {
                break missingId;
            }
            id = R.id.row_screens;
            TableRow rowScreens = ViewBindings.findChildViewById(rootView, id);
            if (rowScreens == null) {
                break missingId;
            }
            id = R.id.row_slug;
            TableRow rowSlug = ViewBindings.findChildViewById(rootView, id);
            if (rowSlug == null) {
                break missingId;
            }
            id = R.id.row_source;
            TableRow rowSource = ViewBindings.findChildViewById(rootView, id);
            if (rowSource == null) {
                break missingId;
            }
            id = R.id.row_status;
            TableRow rowStatus = ViewBindings.findChildViewById(rootView, id);
            if (rowStatus == null) {
                break missingId;
            }
            id = R.id.row_update;
            TableRow rowUpdate = ViewBindings.findChildViewById(rootView, id);
            if (rowUpdate == null) {
                break missingId;
            }
            id = R.id.row_website;
            TableRow rowWebsite = ViewBindings.findChildViewById(rootView, id);
            if (rowWebsite == null) {
                break missingId;
            }
            id = R.id.row_zone;
            TableRow rowZone = ViewBindings.findChildViewById(rootView, id);
            if (rowZone == null) {
                break missingId;
            }
            // Only existence and class are checked for the RecyclerViews; one with no items is a
            // valid result.
            id = R.id.rv_permissions;
            RecyclerView rvPermissions = ViewBindings.findChildViewById(rootView, id);
            if (rvPermissions == null) {
                break missingId;
            }
            id = R.id.rv_reviews;
            RecyclerView rvReviews = ViewBindings.findChildViewById(rootView, id);
            if (rvReviews == null) {
                break missingId;
            }
            id = R.id.rv_screenshots;
            RecyclerView rvScreenshots = ViewBindings.findChildViewById(rootView, id);
            if (rvScreenshots == null) {
                break missingId;
            }
            id = R.id.rv_versions;
            RecyclerView rvVersions = ViewBindings.findChildViewById(rootView, id);
            if (rvVersions == null) {
                break missingId;
            }
            id = R.id.tl_info;
            TableLayout tlInfo = ViewBindings.findChildViewById(rootView, id);
            if (tlInfo == null) {
                break missingId;
            }
            // toolbar is checked after tl_info only because of alphabetical ID order. Nothing
            // requires appBar, collapsingToolbar and toolbar to be found together.
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.tv_app_name;
            TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
            if (tvAppName == null) {
                break missingId;
            }
            id = R.id.tv_app_version;
            TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvAppVersion == null) {
                break missingId;
            }
            id = R.id.tv_changelog;
            TextView tvChangelog = ViewBindings.findChildViewById(rootView, id);
            if (tvChangelog == null) {
                break missingId;
            }
            id = R.id.tv_description;
            TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
            if (tvDescription == null) {
                break missingId;
            }
            id = R.id.tv_download_count;
            TextView tvDownloadCount = ViewBindings.findChildViewById(rootView, id);
            if (tvDownloadCount == null) {
                break missingId;
            }
            // The fifteen tvInfo lookups follow the rows in the same suffix order. If a layout
            // lacks both a row ID and its matching tv_info ID, the row is reported, because it is
            // checked first.
            id = R.id.tv_info_category;
            TextView tvInfoCategory = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoCategory == null) {
                break missingId;
            }
            id = R.id.tv_info_created;
            TextView tvInfoCreated = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoCreated == null) {
                break missingId;
            }
            id = R.id.tv_info_developer;
            TextView tvInfoDeveloper = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoDeveloper == null) {
                break missingId;
            }
            id = R.id.tv_info_dpi;
            TextView tvInfoDpi = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoDpi == null) {
                break missingId;
            }
            id = R.id.tv_info_email;
            TextView tvInfoEmail = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoEmail == null) {
                break missingId;
            }
            id = R.id.tv_info_languages;
            TextView tvInfoLanguages = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoLanguages == null) {
                break missingId;
            }
            id = R.id.tv_info_license;
            TextView tvInfoLicense = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoLicense == null) {
                break missingId;
            }
            id = R.id.tv_info_os;
            TextView tvInfoOs = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoOs == null) {
                break missingId;
            }
            id = R.id.tv_info_screens;
            TextView tvInfoScreens = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoScreens == null) {
                break missingId;
            }
            id = R.id.tv_info_slug;
            TextView tvInfoSlug = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoSlug == null) {
                break missingId;
            }
            id = R.id.tv_info_source;
            TextView tvInfoSource = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoSource == null) {
                break missingId;
            }
            id = R.id.tv_info_status;
            TextView tvInfoStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoStatus == null) {
                break missingId;
            }
            id = R.id.tv_info_update;
            TextView tvInfoUpdate = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoUpdate == null) {
                break missingId;
            }
            id = R.id.tv_info_website;
            TextView tvInfoWebsite = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoWebsite == null) {
                break missingId;
            }
            id = R.id.tv_info_zone;
            TextView tvInfoZone = ViewBindings.findChildViewById(rootView, id);
            if (tvInfoZone == null) {
                break missingId;
            }
            id = R.id.tv_like_count;
            TextView tvLikeCount = ViewBindings.findChildViewById(rootView, id);
            if (tvLikeCount == null) {
                break missingId;
            }
            id = R.id.tv_package_size;
            TextView tvPackageSize = ViewBindings.findChildViewById(rootView, id);
            if (tvPackageSize == null) {
                break missingId;
            }
            id = R.id.tv_permissions_count;
            TextView tvPermissionsCount = ViewBindings.findChildViewById(rootView, id);
            if (tvPermissionsCount == null) {
                break missingId;
            }
            id = R.id.tv_rating;
            TextView tvRating = ViewBindings.findChildViewById(rootView, id);
            if (tvRating == null) {
                break missingId;
            }
            id = R.id.tv_safety_analysis;
            TextView tvSafetyAnalysis = ViewBindings.findChildViewById(rootView, id);
            if (tvSafetyAnalysis == null) {
                break missingId;
            }
            id = R.id.tv_safety_dangerous;
            TextView tvSafetyDangerous = ViewBindings.findChildViewById(rootView, id);
            if (tvSafetyDangerous == null) {
                break missingId;
            }
            id = R.id.tv_safety_perms;
            TextView tvSafetyPerms = ViewBindings.findChildViewById(rootView, id);
            if (tvSafetyPerms == null) {
                break missingId;
            }
            id = R.id.tv_safety_score;
            TextView tvSafetyScore = ViewBindings.findChildViewById(rootView, id);
            if (tvSafetyScore == null) {
                break missingId;
            }
            id = R.id.tv_screenshot_indicator;
            TextView tvScreenshotIndicator = ViewBindings.findChildViewById(rootView, id);
            if (tvScreenshotIndicator == null) {
                break missingId;
            }
            id = R.id.tv_short_desc;
            TextView tvShortDesc = ViewBindings.findChildViewById(rootView, id);
            if (tvShortDesc == null) {
                break missingId;
            }
            id = R.id.tv_stats_all_time;
            TextView tvStatsAllTime = ViewBindings.findChildViewById(rootView, id);
            if (tvStatsAllTime == null) {
                break missingId;
            }
            id = R.id.tv_stats_peak;
            TextView tvStatsPeak = ViewBindings.findChildViewById(rootView, id);
            if (tvStatsPeak == null) {
                break missingId;
            }
            id = R.id.tv_stats_peak_date;
            TextView tvStatsPeakDate = ViewBindings.findChildViewById(rootView, id);
            if (tvStatsPeakDate == null) {
                break missingId;
            }
            // This is the last lookup. Getting past it means every required view was found, and
            // the block ends by returning.
            id = R.id.tv_stats_period;
            TextView tvStatsPeriod = ViewBindings.findChildViewById(rootView, id);
            if (tvStatsPeriod == null) {
                break missingId;
            }

            // The root is cast here, after all child lookups. A root of the wrong class is
            // therefore detected only once every child is found, and it throws ClassCastException
            // instead of the missing-view error. Arguments are positional and must match the
            // constructor's parameter order.
            return new FragmentAppDetailBinding((CoordinatorLayout) rootView, appBar, btnAddReview, btnBack,
                    btnCopyLink, btnDelete, btnDownload, btnInstall, btnLike, btnOpenApp, btnReport,
                    btnSubscribe, btnUninstall, collapsingToolbar, hsvTags, ivAppBanner, ivAppIcon,
                    llChangelog, llDescription, llDownloadActions, llDownloadStats, llLikeRow,
                    llPermissions, llSafetyScore, llSafetyTags, llScreenshots, llSecondaryActions,
                    llStatsTrend, llTags, llVersions, pbDownloadDetail, pbSafetyScore, progressBar,
                    rowCategory, rowCreated, rowDeveloper, rowDpi, rowEmail, rowLanguages, rowLicense,
                    rowOs, rowScreens, rowSlug, rowSource, rowStatus, rowUpdate, rowWebsite, rowZone,
                    rvPermissions, rvReviews, rvScreenshots, rvVersions, tlInfo, toolbar, tvAppName,
                    tvAppVersion, tvChangelog, tvDescription, tvDownloadCount, tvInfoCategory,
                    tvInfoCreated, tvInfoDeveloper, tvInfoDpi, tvInfoEmail, tvInfoLanguages,
                    tvInfoLicense, tvInfoOs, tvInfoScreens, tvInfoSlug, tvInfoSource, tvInfoStatus,
                    tvInfoUpdate, tvInfoWebsite, tvInfoZone, tvLikeCount, tvPackageSize,
                    tvPermissionsCount, tvRating, tvSafetyAnalysis, tvSafetyDangerous, tvSafetyPerms,
                    tvSafetyScore, tvScreenshotIndicator, tvShortDesc, tvStatsAllTime, tvStatsPeak,
                    tvStatsPeakDate, tvStatsPeriod);
        }
        // Reached only through a break, with id holding the ID that failed. getResourceName turns
        // it into a full resource name of the form package:id/entry, such as a name ending in
        // id/btn_like.
        String missingId = rootView.getResources().getResourceName(id);
        // The failure is thrown as NullPointerException, so callers that want to catch a missing
        // view must catch that type. The message is the fixed prefix followed by the resource name
        // from the line above.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
