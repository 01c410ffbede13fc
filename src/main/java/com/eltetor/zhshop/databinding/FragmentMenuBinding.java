/*
 * Turns the menu layout, whose root is a FrameLayout, into typed fields: a back control, a
 * LinearLayout container and eleven menu entries. Each entry is stored as an ItemMenuOptionBinding
 * built from the view found under its id, so callers reach an entry's inner views through that
 * nested binding rather than through the raw view. Both inflate overloads hand the new tree to
 * bind. bind checks all thirteen ids in a fixed order and throws before constructing anything if
 * one is absent, so a returned instance holds every field non-null.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;

/**
 * 菜单页面
 */
public final class FragmentMenuBinding implements ViewBinding {

    /**
     * Private and exposed only through getRoot; its type depends on the cast in bind, which fails
     * unless the layout root is a FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Found under the id btn_back, which the notification list binding also uses. Each binding
     * searches only below its own root, so the two never pick up each other's view.
     */
    @NonNull
    public final FrameLayout btnBack;

    /**
     * One nested binding per menu entry. All eleven share the ItemMenuOptionBinding type and
     * differ only in which included view they were bound to, so code handling one entry can be
     * reused for the others.
     */
    @NonNull
    public final ItemMenuOptionBinding itemAbout;

    @NonNull
    public final ItemMenuOptionBinding itemCommunity;

    @NonNull
    public final ItemMenuOptionBinding itemDownloads;

    @NonNull
    public final ItemMenuOptionBinding itemForum;

    @NonNull
    public final ItemMenuOptionBinding itemFriend;

    @NonNull
    public final ItemMenuOptionBinding itemLists;

    @NonNull
    public final ItemMenuOptionBinding itemLogin;

    @NonNull
    public final ItemMenuOptionBinding itemNotification;

    @NonNull
    public final ItemMenuOptionBinding itemRejected;

    @NonNull
    public final ItemMenuOptionBinding itemSettings;

    @NonNull
    public final ItemMenuOptionBinding itemUpload;

    /**
     * Looked up last, so a missing container is reported only when every entry id above it was
     * found.
     */
    @NonNull
    public final LinearLayout llMenuContainer;

    /**
     * Called only from bind, after every lookup has passed, so none of the fourteen arguments is
     * null here.
     */
    private FragmentMenuBinding(@NonNull FrameLayout rootView,
            @NonNull FrameLayout btnBack,
            @NonNull ItemMenuOptionBinding itemAbout,
            @NonNull ItemMenuOptionBinding itemCommunity,
            @NonNull ItemMenuOptionBinding itemDownloads,
            @NonNull ItemMenuOptionBinding itemForum,
            @NonNull ItemMenuOptionBinding itemFriend,
            @NonNull ItemMenuOptionBinding itemLists,
            @NonNull ItemMenuOptionBinding itemLogin,
            @NonNull ItemMenuOptionBinding itemNotification,
            @NonNull ItemMenuOptionBinding itemRejected,
            @NonNull ItemMenuOptionBinding itemSettings,
            @NonNull ItemMenuOptionBinding itemUpload,
            @NonNull LinearLayout llMenuContainer) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.itemAbout = itemAbout;
        this.itemCommunity = itemCommunity;
        this.itemDownloads = itemDownloads;
        this.itemForum = itemForum;
        this.itemFriend = itemFriend;
        this.itemLists = itemLists;
        this.itemLogin = itemLogin;
        this.itemNotification = itemNotification;
        this.itemRejected = itemRejected;
        this.itemSettings = itemSettings;
        this.itemUpload = itemUpload;
        this.llMenuContainer = llMenuContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentMenuBinding inflate(@NonNull LayoutInflater inflater) {
        // Use when no container is known: the root gets no parent-derived layout parameters and is
        // not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentMenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToRoot false but with the parent given lets the root's layout
        // attributes become layout parameters for that parent. Attaching is left to the explicit
        // addView below. When attachToParent is true the parent must not be null.
        View root = inflater.inflate(R.layout.fragment_menu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentMenuBinding bind(@NonNull View rootView) {
        // Order matters only for error reporting. The first id whose view is missing is the one
        // named in the NullPointerException, turned into its resource name through the root's
        // Resources.
        int id = R.id.btn_back;
        FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
        if (btnBack == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.item_about;
        // For menu entries the lookup yields a plain View. It is checked for null before it
        // reaches ItemMenuOptionBinding.bind, so that call is never made with null.
        View itemAboutView = ViewBindings.findChildViewById(rootView, id);
        if (itemAboutView == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        ItemMenuOptionBinding itemAbout = ItemMenuOptionBinding
                .bind(itemAboutView);

        id = R.id.item_community;
        View itemCommunityView = ViewBindings.findChildViewById(rootView, id);
        if (itemCommunityView == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        ItemMenuOptionBinding itemCommunity = ItemMenuOptionBinding
                .bind(itemCommunityView);

        id = R.id.item_downloads;
        View itemDownloadsView = ViewBindings.findChildViewById(rootView, id);
        if (itemDownloadsView == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        ItemMenuOptionBinding itemDownloads = ItemMenuOptionBinding.bind(itemDownloadsView);

        id = R.id.item_forum;
        View itemForumView = ViewBindings.findChildViewById(rootView, id);
        if (itemForumView == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        ItemMenuOptionBinding itemForum = ItemMenuOptionBinding.bind(itemForumView);

        id = R.id.item_friend;
        View itemFriendView = ViewBindings.findChildViewById(rootView, id);
        if (itemFriendView == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        ItemMenuOptionBinding itemFriend = ItemMenuOptionBinding.bind(itemFriendView);

        id = R.id.item_lists;
        View itemListsView = ViewBindings.findChildViewById(rootView, id);
        if (itemListsView == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        ItemMenuOptionBinding itemLists = ItemMenuOptionBinding
                .bind(itemListsView);

        id = R.id.item_login;
        View itemLoginView = ViewBindings.findChildViewById(rootView, id);
        if (itemLoginView == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        ItemMenuOptionBinding itemLogin = ItemMenuOptionBinding
                .bind(itemLoginView);

        id = R.id.item_notification;
        View itemNotificationView = ViewBindings.findChildViewById(rootView, id);
        if (itemNotificationView == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        ItemMenuOptionBinding itemNotification = ItemMenuOptionBinding
                .bind(itemNotificationView);

        id = R.id.item_rejected;
        View itemRejectedView = ViewBindings.findChildViewById(rootView, id);
        if (itemRejectedView == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        ItemMenuOptionBinding itemRejected = ItemMenuOptionBinding
                .bind(itemRejectedView);

        id = R.id.item_settings;
        View itemSettingsView = ViewBindings.findChildViewById(rootView, id);
        if (itemSettingsView == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        ItemMenuOptionBinding itemSettings = ItemMenuOptionBinding
                .bind(itemSettingsView);

        id = R.id.item_upload;
        View itemUploadView = ViewBindings.findChildViewById(rootView, id);
        if (itemUploadView == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        ItemMenuOptionBinding itemUpload = ItemMenuOptionBinding.bind(itemUploadView);

        id = R.id.ll_menu_container;
        // The generic lookup is cast at this assignment, so a view with this id that is not a
        // LinearLayout fails with ClassCastException rather than returning null.
        LinearLayout llMenuContainer = ViewBindings.findChildViewById(rootView, id);
        if (llMenuContainer == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        // The cast to FrameLayout happens only after all thirteen lookups succeeded.
        return new FragmentMenuBinding((FrameLayout) rootView, btnBack, itemAbout, itemCommunity, itemDownloads,
                itemForum, itemFriend, itemLists, itemLogin, itemNotification, itemRejected, itemSettings, itemUpload,
                llMenuContainer);
    }
}
