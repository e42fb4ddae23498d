/*
 * Shows a centered popup offering three audio quality options for a room, and tapping one opens
 * RoomActivity with that quality and closes the popup. newInstance stores the RoomInfo in the
 * fragment arguments, onCreateView binds the three options to onClick, and onStart sizes the
 * window. Create the dialog through newInstance, because onClick reads the room from the
 * arguments.
 */
package com.netease.nim.musiceducation.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.netease.nim.musiceducation.R;
import com.netease.nim.musiceducation.business.activity.RoomActivity;
import com.netease.nim.musiceducation.protocol.model.RoomInfo;

/**
 * 选择音质对话框
 */
public class SelectMusicQualityDialog extends DialogFragment implements View.OnClickListener {

    // data
    private static final String ROOM_INFO = "room_info_key";

    /**
     * Quality codes passed as the last argument to RoomActivity.startActivity.
     */
    public static final int NORMAL_QUALITY = 0;
    public static final int HIGH_QUALITY = 1;
    public static final int HIGH_MUSIC_QUALITY = 2;

    public static SelectMusicQualityDialog newInstance(RoomInfo info) {
        SelectMusicQualityDialog dialog = new SelectMusicQualityDialog();

        // Supply the room info as an argument.
        Bundle args = new Bundle();
        // Kept in the arguments Bundle rather than a field, so the system can restore it when it
        // recreates the fragment.
        args.putSerializable(ROOM_INFO, info);
        dialog.setArguments(args);

        return dialog;
    }

    private void setupView(View view) {
        view.findViewById(R.id.tv_normal_quality).setOnClickListener(this);
        view.findViewById(R.id.tv_high_quality).setOnClickListener(this);
        view.findViewById(R.id.tv_high_music_quality).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int quality;
        int id = v.getId();
        if (id == R.id.tv_normal_quality) {
            quality = NORMAL_QUALITY;
        } else if (id == R.id.tv_high_quality) {
            quality = HIGH_QUALITY;
        } else {
            // Only three views get this listener, so the fallback branch means the
            // high-music-quality option.
            quality = HIGH_MUSIC_QUALITY;
        }

        RoomInfo roomInfo = (RoomInfo) getArguments().getSerializable(ROOM_INFO);
        RoomActivity.startActivity(getContext(), roomInfo.getTeacherAccount(), roomInfo.getRoomId(), quality);

        // The popup closes once the room activity has been started.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_music_quality_dailog, container, false);

        // init view
        setupView(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        // Without a window the popup keeps its default look and size.
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ffffff")));

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Takes four fifths of the screen width, multiplying before the integer divide, so 1080 px
        // gives 864 px.
        params.width = 4 * metrics.widthPixels / 5;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }
}
