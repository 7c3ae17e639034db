package com.zalsanix.reclite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.reclite.R;

/**
 * Holds typed references to the views of the video list screen. All eight must be present or bind
 * throws, so no field can be null.
 */
public final class ActivityVideoListBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnAll;

    @NonNull
    public final Button btnBack;

    @NonNull
    public final Button btnDel;

    @NonNull
    public final Button btnShare;

    @NonNull
    public final TextView empty;

    @NonNull
    public final ListView list;

    @NonNull
    public final TextView tvCount;

    @NonNull
    public final TextView tvTip;

    /**
     * Only bind calls this constructor. The parameters follow the alphabetical order of the ID
     * names, and the argument list in bind must keep the same order.
     */
    private ActivityVideoListBinding(@NonNull LinearLayout rootView, @NonNull Button btnAll,
            @NonNull Button btnBack, @NonNull Button btnDel, @NonNull Button btnShare,
            @NonNull TextView empty, @NonNull ListView list, @NonNull TextView tvCount,
            @NonNull TextView tvTip) {
        this.rootView = rootView;
        this.btnAll = btnAll;
        this.btnBack = btnBack;
        this.btnDel = btnDel;
        this.btnShare = btnShare;
        this.empty = empty;
        this.list = list;
        this.tvCount = tvCount;
        this.tvTip = tvTip;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityVideoListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is always inflated detached and then added by hand, so the returned root is the
     * layout's own view even when a parent is given. Passing attachToParent true with a null
     * parent throws.
     */
    @NonNull
    public static ActivityVideoListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_video_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityVideoListBinding bind(@NonNull View rootView) {
        int id;
        // A missing view breaks out of this block with id still set to that view's ID, which is
        // then used in the error message.
        missingId: {
            id = R.id.btn_all;
            Button btnAll = ViewBindings.findChildViewById(rootView, id);
            if (btnAll == null) {
                break missingId;
            }

            id = R.id.btn_back;
            Button btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btn_del;
            Button btnDel = ViewBindings.findChildViewById(rootView, id);
            if (btnDel == null) {
                break missingId;
            }

            id = R.id.btn_share;
            Button btnShare = ViewBindings.findChildViewById(rootView, id);
            if (btnShare == null) {
                break missingId;
            }

            id = R.id.empty;
            TextView empty = ViewBindings.findChildViewById(rootView, id);
            if (empty == null) {
                break missingId;
            }

            // Declared as a ListView, so a view with this ID of another type causes a
            // ClassCastException rather than the missing-view error.
            id = R.id.list;
            ListView list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.tv_count;
            TextView tvCount = ViewBindings.findChildViewById(rootView, id);
            if (tvCount == null) {
                break missingId;
            }

            id = R.id.tv_tip;
            TextView tvTip = ViewBindings.findChildViewById(rootView, id);
            if (tvTip == null) {
                break missingId;
            }

            // The root must be a LinearLayout or this cast throws.
            return new ActivityVideoListBinding((LinearLayout) rootView, btnAll, btnBack, btnDel,
                    btnShare, empty, list, tvCount, tvTip);
        }
        // Reached only after a failed lookup; the thrown message names the first missing ID in
        // lookup order.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
