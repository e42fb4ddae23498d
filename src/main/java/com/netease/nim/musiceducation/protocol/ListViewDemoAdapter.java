/*
 * Shows BookInfo entries as rows that each display one name in a text view. A null list gives an
 * empty list. Every getView call inflates a new row instead of reusing convertView, and it sets
 * the text height to 40 pixels.
 */
package com.netease.nim.musiceducation.protocol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.nim.musiceducation.R;
import com.netease.nim.musiceducation.protocol.model.BookInfo;

import java.util.List;

public class ListViewDemoAdapter extends BaseAdapter{
    private List<BookInfo> dataList;
    private Context context;

    public ListViewDemoAdapter(Context context, List<BookInfo> dataList){
        this.context=context;
        this.dataList=dataList;
    }
    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public BookInfo getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Passing null as the parent means the layout's root layout parameters are not applied to
        // the inflated row.
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_layout,null);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        String content = dataList.get(position).getName();
        holder.contentTv.setText(content);
        holder.contentTv.setHeight(40);
        return view;
    }

    private final class ViewHolder {
        TextView contentTv;

        ViewHolder(View view) {
            contentTv = (TextView)view.findViewById(R.id.book_name);
        }
    }
}
