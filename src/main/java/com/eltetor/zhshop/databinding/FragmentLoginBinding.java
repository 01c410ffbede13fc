/*
 * Binds the inflated login layout, whose root is a ScrollView, to typed final fields: one
 * ZHButton, three EditText inputs and two TextView labels. Both inflate overloads create the view
 * tree and pass it to bind. bind looks up every child by id and stops with an exception at the
 * first one missing. Only after all lookups pass does it call the private constructor, so a
 * returned instance never holds a null field.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHButton;

/**
 * View binding for the login fragment layout.
 */
public final class FragmentLoginBinding implements ViewBinding {

    /**
     * Kept private and reachable only through getRoot. bind casts the view it is given to
     * ScrollView, so a root of any other type fails there.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final ZHButton btnAction;

    @NonNull
    public final EditText etEmail;

    @NonNull
    public final EditText etPassword;

    @NonNull
    public final EditText etUsername;

    @NonNull
    public final TextView tvSwitch;

    @NonNull
    public final TextView tvTitle;

    private FragmentLoginBinding(@NonNull ScrollView rootView,
            @NonNull ZHButton btnAction,
            @NonNull EditText etEmail,
            @NonNull EditText etPassword,
            @NonNull EditText etUsername,
            @NonNull TextView tvSwitch,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnAction = btnAction;
        this.etEmail = etEmail;
        this.etPassword = etPassword;
        this.etUsername = etUsername;
        this.tvSwitch = tvSwitch;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, no layout parameters are derived from a container and nothing is
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed only so the root's layout attributes are turned into layout
        // parameters for that parent. attachToRoot is false here, and attaching is done by hand
        // below. The parent must be non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentLoginBinding bind(@NonNull View rootView) {
        // Checks run in field order and id is reused so the message can name the resource. If both
        // etEmail and tvTitle were absent, the exception would name etEmail and tvTitle would
        // never be looked up.
        int id = R.id.btnAction;
        ZHButton btnAction = ViewBindings.findChildViewById(rootView, id);
        if (btnAction == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.etEmail;
        EditText etEmail = ViewBindings.findChildViewById(rootView, id);
        if (etEmail == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.etPassword;
        EditText etPassword = ViewBindings.findChildViewById(rootView, id);
        if (etPassword == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.etUsername;
        EditText etUsername = ViewBindings.findChildViewById(rootView, id);
        if (etUsername == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvSwitch;
        TextView tvSwitch = ViewBindings.findChildViewById(rootView, id);
        if (tvSwitch == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvTitle;
        TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvTitle == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        // Reached only when all six lookups found a view.
        return new FragmentLoginBinding((ScrollView) rootView, btnAction, etEmail, etPassword, etUsername, tvSwitch,
                tvTitle);
    }
}
