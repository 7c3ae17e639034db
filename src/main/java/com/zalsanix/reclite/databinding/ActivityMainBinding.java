package com.zalsanix.reclite.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.reclite.R;

/**
 * Holds typed references to every view of the main screen layout that has an ID. An instance only
 * exists once all 37 views were found, so every field is non-null for its lifetime.
 */
public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnConnect;

    @NonNull
    public final Button btnLog;

    @NonNull
    public final Button btnSize100;

    @NonNull
    public final Button btnSize200;

    @NonNull
    public final Button btnSize25;

    @NonNull
    public final Button btnSize50;

    @NonNull
    public final Button btnStart;

    @NonNull
    public final Button btnStop;

    @NonNull
    public final Button btnUpdate;

    @NonNull
    public final Button btnUpload;

    @NonNull
    public final Button btnVideos;

    @NonNull
    public final View dot;

    @NonNull
    public final EditText etCode;

    @NonNull
    public final EditText etCourt;

    @NonNull
    public final EditText etPwd;

    @NonNull
    public final LinearLayout llAuto;

    @NonNull
    public final LinearLayout llMatch;

    @NonNull
    public final LinearLayout llPick;

    @NonNull
    public final LinearLayout llScore;

    @NonNull
    public final TextureView preview;

    @NonNull
    public final Spinner spCourt;

    @NonNull
    public final Spinner spMatch;

    @NonNull
    public final Switch swFollow;

    @NonNull
    public final TextView tvCourtLabel;

    @NonNull
    public final TextView tvDir;

    @NonNull
    public final TextView tvFollowState;

    @NonNull
    public final TextView tvMatchDesc;

    @NonNull
    public final TextView tvMatchState;

    @NonNull
    public final TextView tvMsg;

    @NonNull
    public final TextView tvScore;

    @NonNull
    public final TextView tvSession;

    @NonNull
    public final TextView tvSizeHint;

    @NonNull
    public final TextView tvStat;

    @NonNull
    public final TextView tvTeams;

    @NonNull
    public final TextView tvTimer;

    @NonNull
    public final TextView tvUploadState;

    /**
     * Private so that the only way to get an instance is through bind, which guarantees no
     * argument is null. The parameter order must match the argument list in bind exactly; many
     * share a type, so swapping two would compile and silently wire the wrong view.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button btnConnect,
            @NonNull Button btnLog, @NonNull Button btnSize100, @NonNull Button btnSize200,
            @NonNull Button btnSize25, @NonNull Button btnSize50, @NonNull Button btnStart,
            @NonNull Button btnStop, @NonNull Button btnUpdate, @NonNull Button btnUpload,
            @NonNull Button btnVideos, @NonNull View dot, @NonNull EditText etCode,
            @NonNull EditText etCourt, @NonNull EditText etPwd, @NonNull LinearLayout llAuto,
            @NonNull LinearLayout llMatch, @NonNull LinearLayout llPick, @NonNull LinearLayout llScore,
            @NonNull TextureView preview, @NonNull Spinner spCourt, @NonNull Spinner spMatch,
            @NonNull Switch swFollow, @NonNull TextView tvCourtLabel, @NonNull TextView tvDir,
            @NonNull TextView tvFollowState, @NonNull TextView tvMatchDesc,
            @NonNull TextView tvMatchState, @NonNull TextView tvMsg, @NonNull TextView tvScore,
            @NonNull TextView tvSession, @NonNull TextView tvSizeHint, @NonNull TextView tvStat,
            @NonNull TextView tvTeams, @NonNull TextView tvTimer, @NonNull TextView tvUploadState) {
        this.rootView = rootView;
        this.btnConnect = btnConnect;
        this.btnLog = btnLog;
        this.btnSize100 = btnSize100;
        this.btnSize200 = btnSize200;
        this.btnSize25 = btnSize25;
        this.btnSize50 = btnSize50;
        this.btnStart = btnStart;
        this.btnStop = btnStop;
        this.btnUpdate = btnUpdate;
        this.btnUpload = btnUpload;
        this.btnVideos = btnVideos;
        this.dot = dot;
        this.etCode = etCode;
        this.etCourt = etCourt;
        this.etPwd = etPwd;
        this.llAuto = llAuto;
        this.llMatch = llMatch;
        this.llPick = llPick;
        this.llScore = llScore;
        this.preview = preview;
        this.spCourt = spCourt;
        this.spMatch = spMatch;
        this.swFollow = swFollow;
        this.tvCourtLabel = tvCourtLabel;
        this.tvDir = tvDir;
        this.tvFollowState = tvFollowState;
        this.tvMatchDesc = tvMatchDesc;
        this.tvMatchState = tvMatchState;
        this.tvMsg = tvMsg;
        this.tvScore = tvScore;
        this.tvSession = tvSession;
        this.tvSizeHint = tvSizeHint;
        this.tvStat = tvStat;
        this.tvTeams = tvTeams;
        this.tvTimer = tvTimer;
        this.tvUploadState = tvUploadState;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent. Layout params from the root element are then not resolved against
     * any container.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null or addView throws a
     * NullPointerException.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attach set to false, even when attaching is requested. Inflating
        // with true would return the parent rather than the layout root, and bind would then cast
        // the wrong view.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // Adding the view here keeps the return value pointing at the layout root.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required view in turn and fails on the first one absent. The lookup order only
     * decides which missing ID gets reported when several are absent.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Holds the ID currently being looked up, so the code after the block can name the view
        // that was not found.
        int id;
        // Each failed lookup breaks out of this labelled block instead of throwing on the spot.
        // All failures then share one error path that reads the last ID stored.
        missingId: {
            id = R.id.btn_connect;
            Button btnConnect = ViewBindings.findChildViewById(rootView, id);
            if (btnConnect == null) {
                break missingId;
            }

            id = R.id.btn_log;
            Button btnLog = ViewBindings.findChildViewById(rootView, id);
            if (btnLog == null) {
                break missingId;
            }

            id = R.id.btn_size_100;
            Button btnSize100 = ViewBindings.findChildViewById(rootView, id);
            if (btnSize100 == null) {
                break missingId;
            }

            id = R.id.btn_size_200;
            Button btnSize200 = ViewBindings.findChildViewById(rootView, id);
            if (btnSize200 == null) {
                break missingId;
            }

            id = R.id.btn_size_25;
            Button btnSize25 = ViewBindings.findChildViewById(rootView, id);
            if (btnSize25 == null) {
                break missingId;
            }

            id = R.id.btn_size_50;
            Button btnSize50 = ViewBindings.findChildViewById(rootView, id);
            if (btnSize50 == null) {
                break missingId;
            }

            id = R.id.btn_start;
            Button btnStart = ViewBindings.findChildViewById(rootView, id);
            if (btnStart == null) {
                break missingId;
            }

            id = R.id.btn_stop;
            Button btnStop = ViewBindings.findChildViewById(rootView, id);
            if (btnStop == null) {
                break missingId;
            }

            id = R.id.btn_update;
            Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
            if (btnUpdate == null) {
                break missingId;
            }

            id = R.id.btn_upload;
            Button btnUpload = ViewBindings.findChildViewById(rootView, id);
            if (btnUpload == null) {
                break missingId;
            }

            id = R.id.btn_videos;
            Button btnVideos = ViewBindings.findChildViewById(rootView, id);
            if (btnVideos == null) {
                break missingId;
            }

            // The dot is only needed as a plain View, so any widget type with this ID is accepted.
            id = R.id.dot;
            View dot = ViewBindings.findChildViewById(rootView, id);
            if (dot == null) {
                break missingId;
            }

            id = R.id.et_code;
            EditText etCode = ViewBindings.findChildViewById(rootView, id);
            if (etCode == null) {
                break missingId;
            }

            id = R.id.et_court;
            EditText etCourt = ViewBindings.findChildViewById(rootView, id);
            if (etCourt == null) {
                break missingId;
            }

            id = R.id.et_pwd;
            EditText etPwd = ViewBindings.findChildViewById(rootView, id);
            if (etPwd == null) {
                break missingId;
            }

            id = R.id.ll_auto;
            LinearLayout llAuto = ViewBindings.findChildViewById(rootView, id);
            if (llAuto == null) {
                break missingId;
            }

            id = R.id.ll_match;
            LinearLayout llMatch = ViewBindings.findChildViewById(rootView, id);
            if (llMatch == null) {
                break missingId;
            }

            id = R.id.ll_pick;
            LinearLayout llPick = ViewBindings.findChildViewById(rootView, id);
            if (llPick == null) {
                break missingId;
            }

            id = R.id.ll_score;
            LinearLayout llScore = ViewBindings.findChildViewById(rootView, id);
            if (llScore == null) {
                break missingId;
            }

            id = R.id.preview;
            TextureView preview = ViewBindings.findChildViewById(rootView, id);
            if (preview == null) {
                break missingId;
            }

            id = R.id.sp_court;
            Spinner spCourt = ViewBindings.findChildViewById(rootView, id);
            if (spCourt == null) {
                break missingId;
            }

            id = R.id.sp_match;
            Spinner spMatch = ViewBindings.findChildViewById(rootView, id);
            if (spMatch == null) {
                break missingId;
            }

            id = R.id.sw_follow;
            Switch swFollow = ViewBindings.findChildViewById(rootView, id);
            if (swFollow == null) {
                break missingId;
            }

            id = R.id.tv_court_label;
            TextView tvCourtLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvCourtLabel == null) {
                break missingId;
            }

            id = R.id.tv_dir;
            TextView tvDir = ViewBindings.findChildViewById(rootView, id);
            if (tvDir == null) {
                break missingId;
            }

            id = R.id.tv_follow_state;
            TextView tvFollowState = ViewBindings.findChildViewById(rootView, id);
            if (tvFollowState == null) {
                break missingId;
            }

            id = R.id.tv_match_desc;
            TextView tvMatchDesc = ViewBindings.findChildViewById(rootView, id);
            if (tvMatchDesc == null) {
                break missingId;
            }

            id = R.id.tv_match_state;
            TextView tvMatchState = ViewBindings.findChildViewById(rootView, id);
            if (tvMatchState == null) {
                break missingId;
            }

            id = R.id.tv_msg;
            TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
            if (tvMsg == null) {
                break missingId;
            }

            id = R.id.tv_score;
            TextView tvScore = ViewBindings.findChildViewById(rootView, id);
            if (tvScore == null) {
                break missingId;
            }

            id = R.id.tv_session;
            TextView tvSession = ViewBindings.findChildViewById(rootView, id);
            if (tvSession == null) {
                break missingId;
            }

            id = R.id.tv_size_hint;
            TextView tvSizeHint = ViewBindings.findChildViewById(rootView, id);
            if (tvSizeHint == null) {
                break missingId;
            }

            id = R.id.tv_stat;
            TextView tvStat = ViewBindings.findChildViewById(rootView, id);
            if (tvStat == null) {
                break missingId;
            }

            id = R.id.tv_teams;
            TextView tvTeams = ViewBindings.findChildViewById(rootView, id);
            if (tvTeams == null) {
                break missingId;
            }

            id = R.id.tv_timer;
            TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
            if (tvTimer == null) {
                break missingId;
            }

            id = R.id.tv_upload_state;
            TextView tvUploadState = ViewBindings.findChildViewById(rootView, id);
            if (tvUploadState == null) {
                break missingId;
            }

            // The cast assumes the layout root is a LinearLayout. A root of any other type throws
            // ClassCastException here, after all the child lookups have already succeeded.
            return new ActivityMainBinding((LinearLayout) rootView, btnConnect, btnLog, btnSize100,
                    btnSize200, btnSize25, btnSize50, btnStart, btnStop, btnUpdate, btnUpload,
                    btnVideos, dot, etCode, etCourt, etPwd, llAuto, llMatch, llPick, llScore,
                    preview, spCourt, spMatch, swFollow, tvCourtLabel, tvDir, tvFollowState,
                    tvMatchDesc, tvMatchState, tvMsg, tvScore, tvSession, tvSizeHint, tvStat,
                    tvTeams, tvTimer, tvUploadState);
        }
        // Only reached through a break, so id is the ID whose lookup returned null.
        // getResourceName throws if that ID is not in the resource table.
        String missingId = rootView.getResources().getResourceName(id);
        // A NullPointerException is thrown instead of returning null, so callers never need to
        // check the result. The message gives the full resource name, for example a
        // package-qualified id/tv_timer.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
