/*
 * Shows a week of tabs, Sunday to Saturday, over a ViewPager whose pages are MyFragment instances,
 * and opens on today's tab. Each page receives its Calendar.DAY_OF_WEEK number as a string under
 * the "day" key. onCreate sets the layout and toolbar and creates the FileService, and only then
 * calls initView, which loads the stored account, records the current day and date, and builds the
 * pager and tabs. A ban-list request for that account and date turns each returned element into
 * BanInfo and appends it to allBanList. The options menu leads to the about screen or to a logout
 * dialog that returns to login.
 */
package com.netease.nim.musiceducation.business.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.netease.nim.musiceducation.R;
import com.netease.nim.musiceducation.business.activity.login.LoginActivity;
import com.netease.nim.musiceducation.business.activity.login.LogoutHelper;
import com.netease.nim.musiceducation.common.download.FileService;
import com.netease.nim.musiceducation.common.listAdapter.MyFragment;
import com.netease.nim.musiceducation.common.ui.ToolBarOptions;
import com.netease.nim.musiceducation.common.ui.UI;
import com.netease.nim.musiceducation.common.ui.dialog.EasyAlertDialogHelper;
import com.netease.nim.musiceducation.protocol.BanListViewAdapter;
import com.netease.nim.musiceducation.protocol.DemoServerController;
import com.netease.nim.musiceducation.protocol.model.BanInfo;
import com.netease.nim.musiceducation.protocol.model.JsonObject2Model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TeacherBanListActivity extends UI implements View.OnClickListener{
    private ArrayAdapter adapter;
    private static final String TAG = TeacherBanListActivity.class.getSimpleName();

    private FileService fileService;

    private BanListViewAdapter listViewAdapter;

    @Override
    public void onClick(View view) {

    }

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> list;
    private int today;
    /**
     * Taken once when the activity object is constructed; today and dateString are both derived
     * from it, so they do not change while this screen stays open, even across midnight.
     */
    final Calendar currentDate = Calendar.getInstance();

    /**
     * Grows with each successful ban-list response, because the first-page and later-page paths
     * both append to it and nothing here removes entries.
     */
    private List<BanInfo> allBanList = new ArrayList<>();
    private int page = 0;
    private int size = 20;

    private String dateString;
    private String accid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teacher_ban_list_layout);

        ToolBarOptions options = new ToolBarOptions();
        options.titleString = "上课";
        options.isNeedNavigate = false;
        setToolBar(R.id.toolbar, options);

        // Created before initView, which reads from it straight away; calling initView earlier
        // would hit a null fileService.
        fileService = new FileService(this);

        initView();
    }

    private void doLogout() {
        LogoutHelper.logout();
        finish();
    }

    private void initView() {
        List<String> stored = fileService.getData();
        // A non-empty store must hold at least two entries, since index 1 is read as accid. An
        // empty store leaves accid null, and that null is what the ban-list request receives.
        if(stored.size() > 0){
            accid = stored.get(1);
        }
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), in the same order as the list below,
        // so today - 1 is a list index. For example, Friday = 6 gives index 5, "周五".
        today = currentDate.get(Calendar.DAY_OF_WEEK);
        // Formats the same moment as today into yyyy-MM-dd, the form loadListView passes to the
        // server request.
        dateString = getDateString(currentDate);
        // Keep Sunday first. Both the today - 1 tab index and getItem's day numbers depend on this
        // order.
        list = new ArrayList<>();
        list.add("周日");
        list.add("周一");
        list.add("周二");
        list.add("周三");
        list.add("周四");
        list.add("周五");
        list.add("周六");
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (ViewPager) findViewById(R.id.vp_content);
        //为ViewPager设置adapter
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = new MyFragment();
                Bundle bundle = new Bundle();

                // 周几对应 Calendar.DAY_OF_WEEK 的取值
                int day;
                // For this list the day number is always position + 1. It is matched by title, so
                // reordering the list keeps each day right but misplaces the today - 1 tab.
                if (list.get(position).equals("周日")) {
                    day = 1;
                } else if (list.get(position).equals("周一")) {
                    day = 2;
                } else if (list.get(position).equals("周二")) {
                    day = 3;
                } else if (list.get(position).equals("周三")) {
                    day = 4;
                } else if (list.get(position).equals("周四")) {
                    day = 5;
                } else if (list.get(position).equals("周五")) {
                    day = 6;
                } else if (list.get(position).equals("周六")) {
                    day = 7;
                } else {
                    // Only a title outside the seven built in initView lands here, and it gets an
                    // empty Bundle with no "day" entry.
                    fragment.setArguments(bundle);
                    return fragment;
                }

                // Put as a string rather than an int, so MyFragment must read it with getString;
                // for example "周五" at position 5 gives "6".
                bundle.putString("day", String.valueOf(day));
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return list.get(position);
            }
        });

        //将Tab与ViewPager关联起来
        tabLayout.setupWithViewPager(viewPager);
        // 设置Tablayout的Tab显示ViewPager的适配器中的getPageTitle函数获取到的标题
        tabLayout.getTabAt(today - 1).select(); // 标记到当前一周的周几

    }

    /**
     * Asks the server for the ban list of accid on today's dateString. Neither page nor size
     * reaches the request; page only decides which method appends the result, with page 0 handled
     * by showListView and page 1 or more by loadMoreListView. On failure nothing changes.
     */
    private void loadListView(int page, int size) {
        DemoServerController.getInstance().getTeacherBanList(accid, dateString, new DemoServerController.IHttpCallback<List>() {
            @Override
            public void onSuccess(List banList) {
                if (page > 0) {
                    loadMoreListView(banList);
                } else {
                    showListView(banList);
                }
            }
            @Override
            public void onFailed(int code, String errorMsg) {
            }
        });
    }

    /**
     * Each element is converted by fastjson into a JSONObject, mapped to BanInfo and added in
     * response order; an element that does not become a JSON object makes the cast throw
     * ClassCastException.
     */
    private void showListView(List banList) {
        for (int i = 0; i < banList.size(); i++) {
            BanInfo banListBean = (BanInfo) JsonObject2Model.parseJsonObjectToModel((JSONObject) JSON.toJSON(banList.get(i)), BanInfo.class);
            allBanList.add(banListBean);
        }
    }

    /**
     * Uses the same conversion as showListView for pages after the first and also appends without
     * clearing, so earlier pages stay in allBanList.
     */
    private void loadMoreListView(List banList) {
        for (int i = 0; i < banList.size(); i++) {
            final BanInfo banListBean = (BanInfo) JsonObject2Model.parseJsonObjectToModel((JSONObject) JSON.toJSON(banList.get(i)), BanInfo.class);
            allBanList.add(banListBean);
        }
    }

    // 格式化日期，返回值类似 2018-08-28
    public String getDateString(Calendar calendar) {
        // A new formatter is built for each call and formats in the default time zone, which
        // matches the zone Calendar.getInstance() used for currentDate.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Shows a confirm dialog with no title; choosing cancel does nothing, so the user stays on
     * this screen.
     */
    private void logout() {
        String title = null;
        String content = "确认要注销吗";
        String yes = getString(R.string.logout);
        String no = getString(R.string.cancel);
        EasyAlertDialogHelper.OnDialogActionListener listener = new EasyAlertDialogHelper.OnDialogActionListener() {

            @Override
            public void doCancelAction() {
            }

            @Override
            public void doOkAction() {
                // finish inside doLogout only marks this activity to close and does not stop this
                // method, so the login screen below is still started.
                doLogout();

                Intent intent;
                intent = new Intent(TeacherBanListActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        };

        EasyAlertDialogHelper.createOkCancelDialog(TeacherBanListActivity.this, title,
                content, yes, no, true, listener).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates main_menu, whose about and logout items are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After any branch, the method returns the superclass result, so whether the item counts
        // as handled is left to UI.
        switch (item.getItemId()) {
            case R.id.about_menu_btn:
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.logout_menu_btn:
                logout();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
