/*
 * A ListView that loads more rows when scrolling stops at its end. It keeps a footer row collapsed
 * by a negative top padding equal to its measured height. onScroll stores the index just past the
 * last visible row and the total count. When the list comes to rest with those equal and no load
 * running, onScrollStateChanged shows the footer and calls the listener from setInterface.
 * loadComplete must follow each load to hide the footer and allow the next one.
 */
package com.netease.nim.musiceducation.common.listAdapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.netease.nim.musiceducation.R;

public class StudentBanListAdapter extends ListView implements AbsListView.OnScrollListener {

    private View footView;
    private int totalItemCount, lastVisible;
    private int footViewHeight;//脚布局的高度
    //定义接口对象
    private StudentBanListAdapter.LoadListener loadListener;
    /**
     * Guards against starting a second load while one is running; only loadComplete resets it.
     */
    boolean isLoading;

    public StudentBanListAdapter(Context context) {
        super(context);
        initView(context);
    }

    public StudentBanListAdapter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StudentBanListAdapter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 初始化底部加载控件
     *
     * @param context
     */
    private void initView(Context context) {
        footView = LayoutInflater.from(context).inflate(R.layout.foot_view_layout, null);
        //测量View的宽高
        footView.measure(0,0);
        //获取要隐藏的View的高度
        footViewHeight = footView.getMeasuredHeight();
        //底部隐藏
        footView.setPadding(0, -footViewHeight, 0, 0);

        // The single-argument form leaves the footer row selectable like a data row.
        addFooterView(footView);

        setOnScrollListener(this);
    }

    /**
     * 当移动数据加载完毕后，恢复状态
     */
    public void loadComplete() {
        // Restores the same hidden state initView set up. Without this call, every later stop at
        // the end is ignored.
        isLoading = false;
        footView.setPadding(0, -footViewHeight, 0, 0);
    }

    /**
     * 滑动的时候调用
     *
     * @param view         移动的View
     * @param firstVisible 第一个可见的item
     * @param visibleNum   可见的item数
     * @param countNum     总的item
     */
    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleNum, int countNum) {
        // Example: firstVisible 12 with 5 rows visible gives 17, which equals a reported count of
        // 17 only when the final row is on screen.
        lastVisible = firstVisible + visibleNum;
        totalItemCount = countNum;
    }

    /**
     * @param view        滚动的View
     * @param scrollState 滚动状态，停止时为SCROLL_STATE_IDLE
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Requiring the idle state means a load starts only after the list has come to rest at the
        // end, not while it is still moving past it.
        if (totalItemCount == lastVisible && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                isLoading = true;
                //展示加载布局
                footView.setPadding(0, 0, 0, 0);
                //加载更多数据
                loadListener.onLoad();
            }
        }
    }

    /**
     * 当滑到底部自动加载数据
     *
     */
    public interface LoadListener {
        public void onLoad();
    }

    /**
     * 事件处理
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.getAction();
        return super.onTouchEvent(event);
    }

    public void setInterface(StudentBanListAdapter.LoadListener loadListener) {
        this.loadListener = loadListener;
    }
}
