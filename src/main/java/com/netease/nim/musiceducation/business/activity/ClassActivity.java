/*
 * Shows a paged list of course books for the account read from FileService's stored data, and
 * opens MainActivity for the book the user taps. The first page (page 0) builds the adapter over
 * allBookList. Each later page, triggered by the list view's onLoad, appends to that same list and
 * refreshes the adapter. The page field is advanced before each load-more request and stepped back
 * when a request fails.
 */
package com.netease.nim.musiceducation.business.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.netease.nim.musiceducation.R;
import com.netease.nim.musiceducation.common.download.FileService;
import com.netease.nim.musiceducation.common.listAdapter.ClassListActivity;
import com.netease.nim.musiceducation.common.ui.ToolBarOptions;
import com.netease.nim.musiceducation.common.ui.UI;
import com.netease.nim.musiceducation.protocol.DemoServerController;
import com.netease.nim.musiceducation.protocol.ListViewDemoAdapter;
import com.netease.nim.musiceducation.protocol.model.BookInfo;
import com.netease.nim.musiceducation.protocol.model.JsonObject2Model;

import java.util.ArrayList;
import java.util.List;

public class ClassActivity extends UI implements ClassListActivity.LoadListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = ClassActivity.class.getSimpleName();
    /**
     * Assigned in both onCreate and initView; initView's instance is the one that is read.
     */
    private FileService fileService;
    private ClassListActivity listview;
    private ArrayAdapter adapter;
    private String accid;
    private ListViewDemoAdapter listViewAdapter;
    /**
     * Zero-based index of the last page asked for; sent to the server as a string together with
     * size.
     */
    private int page = 0;
    private int size = 20;
    private List<Integer> list = new ArrayList<>();
    /**
     * Backs the adapter and is also indexed directly by onItemClick, so rows and taps stay in
     * step.
     */
    private List<BookInfo> allBookList = new ArrayList<>();

    private void initView() {
        fileService = new FileService(this);
        List<String> dataList = fileService.getData();
        // The account comes from the second stored entry. When nothing is stored, accid stays null
        // and is passed to getBookList as is.
        if (dataList.size() > 0){
            accid = dataList.get(1);
        }

        listview = (ClassListActivity) findViewById(R.id.list_view);
        listview.setInterface(this);
    }
    private void loadListView(int page, int size){
        DemoServerController.getInstance().getBookList(accid, String.valueOf(page), String.valueOf(size), new DemoServerController.IHttpCallback<List>() {
            @Override
            public void onSuccess(List param) {
                // This page is the method parameter captured by the callback, not the field, so it
                // reflects the request that was made. Page 0 builds the list, and any later page
                // appends.
                if (page > 0){
                    loadMoreListView(param);
                }else {
                    showListView(param);
                }
            }

            @Override
            public void onFailed(int code, String error) {
                // The failed page is asked for again by the next load-more.
                ClassActivity.this.page = page - 1;
                // Called on failure as on load-more success. For example, if page 3 fails, the
                // field becomes 2 and the next onLoad asks for 3 again. A failed page 0 gives -1,
                // so the next load asks for 0 again.
                listview.loadComplete();
                Toast.makeText(ClassActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void loadMoreListView(List param){
        for (int i = 0;i < param.size();i++){
            // Each raw item is turned into a fastjson JSONObject and then mapped onto BookInfo.
            BookInfo bookInfo = (BookInfo) JsonObject2Model.parseJsonObjectToModel((JSONObject) JSON.toJSON(param.get(i)),BookInfo.class);
            allBookList.add(bookInfo);
        }
        // The rows were added to allBookList, the list given to the adapter in showListView, so a
        // change notification is enough to show them.
        listViewAdapter.notifyDataSetChanged();
        listview.loadComplete();
    }
    private void showListView(List param){
        for (int i = 0;i < param.size();i++){
            BookInfo bookInfo = (BookInfo) JsonObject2Model.parseJsonObjectToModel((JSONObject) JSON.toJSON(param.get(i)),BookInfo.class);
            allBookList.add(bookInfo);
        }
        // The adapter and the click listener are set up only here, on the first page's success.
        listViewAdapter = new ListViewDemoAdapter(this, allBookList);
        listview.setAdapter(listViewAdapter);
        listview.setOnItemClickListener(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_list_layout);
        ToolBarOptions options = new ToolBarOptions();
        options.titleString = "选择课件";
        options.isNeedNavigate = true;
        options.navigateId = R.mipmap.ic_white_back;
        setToolBar(R.id.toolbar, options);

        fileService = new FileService(this);
        initView();
        loadListView(page, size);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
        // position indexes allBookList directly.
        BookInfo bookInfo = allBookList.get(position);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("bookName", bookInfo.getName());
        // The numeric id is passed as a String extra.
        intent.putExtra("bookId", String.valueOf(bookInfo.getId()));
        startActivity(intent);
    }

    @Override
    public void onLoad() {
        // Incremented before the request, so the sequence is 0 from onCreate, then 1, 2 and so on,
        // each asking for 20 items.
        page += 1;
        loadListView(page, size);
    }

}
