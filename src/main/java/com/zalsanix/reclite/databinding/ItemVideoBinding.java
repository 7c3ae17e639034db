package com.zalsanix.reclite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.reclite.R;

/**
 * Binding for one row of the video list. bind can be called again on an existing row view, and
 * each call does five fresh ID lookups.
 */
public final class ItemVideoBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnReup;

    @NonNull
    public final CheckBox cbSel;

    @NonNull
    public final TextView tvMeta;

    @NonNull
    public final TextView tvName;

    @NonNull
    public final TextView tvUpload;

    /**
     * Arguments come only from bind, which has already checked each one for null. Keep the
     * parameter order in step with the call there.
     */
    private ItemVideoBinding(@NonNull LinearLayout rootView, @NonNull Button btnReup,
            @NonNull CheckBox cbSel, @NonNull TextView tvMeta, @NonNull TextView tvName,
            @NonNull TextView tvUpload) {
        this.rootView = rootView;
        this.btnReup = btnReup;
        this.cbSel = cbSel;
        this.tvMeta = tvMeta;
        this.tvName = tvName;
        this.tvUpload = tvUpload;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated detached so the returned view is the row root. A list adapter can pass the
        // parent here with attachToParent false, and the root then gets layout params for that
        // parent without being added to it.
        View root = inflater.inflate(R.layout.item_video, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVideoBinding bind(@NonNull View rootView) {
        int id;
        // On the first failed lookup control jumps past the return, keeping that ID for the error.
        missingId: {
            id = R.id.btn_reup;
            Button btnReup = ViewBindings.findChildViewById(rootView, id);
            if (btnReup == null) {
                break missingId;
            }

            id = R.id.cb_sel;
            CheckBox cbSel = ViewBindings.findChildViewById(rootView, id);
            if (cbSel == null) {
                break missingId;
            }

            id = R.id.tv_meta;
            TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
            if (tvMeta == null) {
                break missingId;
            }

            id = R.id.tv_name;
            TextView tvName = ViewBindings.findChildViewById(rootView, id);
            if (tvName == null) {
                break missingId;
            }

            id = R.id.tv_upload;
            TextView tvUpload = ViewBindings.findChildViewById(rootView, id);
            if (tvUpload == null) {
                break missingId;
            }

            // The row root must be a LinearLayout; any other root type throws at this cast.
            return new ItemVideoBinding((LinearLayout) rootView, btnReup, cbSel, tvMeta, tvName,
                    tvUpload);
        }
        // id here is the row view that could not be found, reported by its full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
