/*
 * Shows one day's classes for the teacher account saved on the device. Android calls onCreateView
 * before onActivityCreated, so the list view and context already exist when onActivityCreated
 * reads the "day" argument and the saved account id. It then requests that day's list from the
 * server. The reply is turned into BanInfo objects that fill a BanListViewAdapter in "TEACHER"
 * mode, and a row's button opens MainActivity with that row's class id.
 */
package com.netease.nim.musiceducation.common.listAdapter;

import android.support.v4.app.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.netease.nim.musiceducation.R;
import com.netease.nim.musiceducation.business.activity.MainActivity;
import com.netease.nim.musiceducation.common.download.FileService;
import com.netease.nim.musiceducation.protocol.BanListViewAdapter;
import com.netease.nim.musiceducation.protocol.DemoServerController;
import com.netease.nim.musiceducation.protocol.model.BanInfo;
import com.netease.nim.musiceducation.protocol.model.JsonObject2Model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Captured once when the fragment object is built, so the weekday used as "today" comes from
     * that moment, not from when the request is sent.
     */
    final Calendar currentDate = Calendar.getInstance();
    private int today;
    private int day;
    private TeacherBanListAdapter listView;
    private Context context;
    private List<BanInfo> list;
    private BanListViewAdapter listViewAdapter;
    private FileService fileService;
    private String dateString;
    private String accid;


    /**
     * weekday uses Calendar.DAY_OF_WEEK numbering, Sunday 1 to Saturday 7, and picks a day in the
     * current Sunday-first week. On a Wednesday (4), weekday 6 shifts +2 to Friday and weekday 1
     * shifts -3 to the Sunday before. The default argument 0 shifts -4.
     */
    private void getDataFromNet(final int weekday) {
        //获取现在是周几
        today = currentDate.get(Calendar.DAY_OF_WEEK);
        //获取日期
        final Calendar instance = Calendar.getInstance();
        instance.add(Calendar.DATE, weekday - today);
        dateString = getDateString(instance);
        //从网络加载数据
        DemoServerController.getInstance().getTeacherBanList(accid, dateString, new DemoServerController.IHttpCallback<List>() {
            @Override
            public void onSuccess(List list) {
                // This list parameter hides the field of the same name; showListView rebuilds the
                // field from it.
                showListView(list);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showListView(List banList) {
        // A fresh list replaces the old one, so mListener's lookups by position match the adapter
        // built from it below.
        list = new ArrayList<>();
        BanInfo banInfo;
        for (int i = 0; i < banList.size(); i++) {
            // Each element is first converted to a fastjson JSONObject because the model mapper
            // takes that type.
            JSONObject model = (JSONObject) JSON.toJSON(banList.get(i));
            banInfo = (BanInfo) JsonObject2Model.parseJsonObjectToModel(model, BanInfo.class);
            list.add(banInfo);
        }
        listViewAdapter = new BanListViewAdapter(context, list, "TEACHER", mListener, day);
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(MyFragment.this);
    }


    /**
     * 按钮点击监听
     */
    private BanListViewAdapter.MyClickListener mListener = new BanListViewAdapter.MyClickListener() {
        @Override
        public void myOnClick(int position, View v) {
            // position indexes the current list, which keeps the same row order as the adapter.
            String banNum = list.get(position).getBanId();
            Intent intent = new Intent();
            intent.setClass(context, MainActivity.class);
            intent.putExtra("banId", banNum);
            startActivity(intent);
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing "day" argument falls back to "0". Text that is not a number makes parseInt
        // throw.
        String dayArg = getArguments().getString("day", "0");
        day = Integer.parseInt(dayArg);
        fileService = new FileService(context);
        List<String> userData = fileService.getData();
        // The account id is taken from index 1 of the saved data. When nothing is saved, accid
        // stays null and is sent that way.
        if (userData.size() > 0) {
            accid = userData.get(1);
        }
        getDataFromNet(day);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ban_list_layout, container, false);
        listView = (TeacherBanListAdapter) view.findViewById(R.id.teacher_list_view);
        context = view.getContext();
        return view;
    }

    public String getDateString(Calendar calendar) {
        // Formats as a four-digit year, then month, then day, joined by dashes, in the device's
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(calendar.getTime());
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
