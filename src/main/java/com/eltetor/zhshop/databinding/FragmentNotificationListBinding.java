/*
 * Gives typed access to the notification list layout through ten final view fields on a
 * FrameLayout root: a back button, a mark-all-read button, a tab row with three tab labels, a
 * loading view, a RecyclerView, a SwipeRefreshLayout and an empty-state label. inflate only builds
 * the view tree and delegates to bind. bind resolves every view once, so later use of the fields
 * reuses the same references without further lookups. A missing id aborts binding with a
 * NullPointerException naming the resource, and no partly filled binding is ever returned.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHLoadingView;

/**
 * View binding for the notification list fragment layout.
 */
public final class FragmentNotificationListBinding implements ViewBinding {

    /**
     * Private so callers go through getRoot; bind casts its argument to FrameLayout, so the layout
     * root must be one.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout btnBack;

    @NonNull
    public final FrameLayout btnMarkAllRead;

    @NonNull
    public final LinearLayout llTabs;

    /**
     * Declared as ZHLoadingView, so the view with id pb_loading must be that class or a subclass.
     * The generic lookup is cast at assignment and throws ClassCastException on a mismatch rather
     * than returning null.
     */
    @NonNull
    public final ZHLoadingView pbLoading;

    @NonNull
    public final RecyclerView rvNotifications;

    @NonNull
    public final SwipeRefreshLayout srlRefresh;

    /**
     * tabAll, tabArchived and tabUnread are three independent TextViews. The binding does not link
     * them, so which tab looks selected is entirely up to the caller.
     */
    @NonNull
    public final TextView tabAll;

    @NonNull
    public final TextView tabArchived;

    @NonNull
    public final TextView tabUnread;

    /**
     * Bound like every other field. Whether it or the list is visible is left to the caller; the
     * binding sets no visibility.
     */
    @NonNull
    public final TextView tvEmpty;

    private FragmentNotificationListBinding(@NonNull FrameLayout rootView,
            @NonNull FrameLayout btnBack,
            @NonNull FrameLayout btnMarkAllRead,
            @NonNull LinearLayout llTabs,
            @NonNull ZHLoadingView pbLoading,
            @NonNull RecyclerView rvNotifications,
            @NonNull SwipeRefreshLayout srlRefresh,
            @NonNull TextView tabAll,
            @NonNull TextView tabArchived,
            @NonNull TextView tabUnread,
            @NonNull TextView tvEmpty) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnMarkAllRead = btnMarkAllRead;
        this.llTabs = llTabs;
        this.pbLoading = pbLoading;
        this.rvNotifications = rvNotifications;
        this.srlRefresh = srlRefresh;
        this.tabAll = tabAll;
        this.tabArchived = tabArchived;
        this.tabUnread = tabUnread;
        this.tvEmpty = tvEmpty;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentNotificationListBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means no container-derived layout parameters and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentNotificationListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is passed as false even with a parent. The parent only supplies layout
        // parameters, and attaching is done by hand below, which needs a non-null parent whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_notification_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentNotificationListBinding bind(@NonNull View rootView) {
        // Lookups run in declaration order and stop at the first miss. If both tab_all and
        // tv_empty were absent, only tab_all would be named in the message.
        int id = R.id.btn_back;
        FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
        if (btnBack == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.btn_mark_all_read;
        FrameLayout btnMarkAllRead = ViewBindings.findChildViewById(rootView, id);
        if (btnMarkAllRead == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.ll_tabs;
        LinearLayout llTabs = ViewBindings.findChildViewById(rootView, id);
        if (llTabs == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.pb_loading;
        ZHLoadingView pbLoading = ViewBindings.findChildViewById(rootView, id);
        if (pbLoading == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.rv_notifications;
        RecyclerView rvNotifications = ViewBindings.findChildViewById(rootView, id);
        if (rvNotifications == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.srl_refresh;
        SwipeRefreshLayout srlRefresh = ViewBindings.findChildViewById(rootView, id);
        if (srlRefresh == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tab_all;
        TextView tabAll = ViewBindings.findChildViewById(rootView, id);
        if (tabAll == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tab_archived;
        TextView tabArchived = ViewBindings.findChildViewById(rootView, id);
        if (tabArchived == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tab_unread;
        TextView tabUnread = ViewBindings.findChildViewById(rootView, id);
        if (tabUnread == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tv_empty;
        TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
        if (tvEmpty == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        // Reached only after all ten lookups returned a view, so every constructor argument is
        // non-null.
        return new FragmentNotificationListBinding((FrameLayout) rootView, btnBack, btnMarkAllRead, llTabs, pbLoading,
                rvNotifications, srlRefresh, tabAll, tabArchived, tabUnread, tvEmpty);
    }
}
