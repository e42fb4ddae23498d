/*
 * Shows BanInfo entries as list rows of one layout: the first schedule's time range, a person's
 * name and the ban name. The type string picks the name, the student name for "TEACHER" or the
 * first schedule's teacher name for "STUDENT". Any other type leaves the row's texts unset. A
 * class button is shown only when today's weekday equals the weekday given at construction. Its
 * clicks go to a MyClickListener, which reads the row position back from the button's tag.
 */
package com.netease.nim.musiceducation.protocol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.nim.musiceducation.R;
import com.netease.nim.musiceducation.protocol.model.BanInfo;
import com.netease.nim.musiceducation.protocol.model.ScheduleListInfo;

import java.util.Calendar;
import java.util.List;

public class BanListViewAdapter extends BaseAdapter{
    private List<BanInfo> dataList;
    private Context context;
    /**
     * Captured once when the adapter is built, so today stays the same for the adapter's whole
     * life, even across midnight.
     */
    final Calendar currentDate = Calendar.getInstance();// 获取时间
    private int today;// 获取星期几的标识
    private MyClickListener mListener;
    private String type;
    /**
     * Compared with Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7, so callers must
     * pass a value in that scale.
     */
    private int weekday;// 用来比较时间
    public BanListViewAdapter(Context context, List<BanInfo> dataList,String type,MyClickListener mListener,int weekday){
        this.context=context;
        this.dataList=dataList;
        this.type=type;
        this.mListener=mListener;
        this.weekday=weekday;
    }
    @Override
    public int getCount() {
        // A null list gives zero rows rather than an exception.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public BanInfo getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        today = currentDate.get(Calendar.DAY_OF_WEEK);//获取今天星期几
        // A fresh row is inflated on every call and convertView is ignored, so rows are never
        // reused while scrolling.
        View view = LayoutInflater.from(context).inflate(R.layout.teacher_item_list_layout,null);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        if (type.equals("TEACHER")){
            BanInfo banInfo = dataList.get(position);
            // Needs a non-empty schedule list, because an empty or null list fails here. Start
            // "9:00" and end "10:00" give "9:00-10:00".
            String lessonTime = banInfo.getScheduleList().get(0).getStartTime()+"-"+banInfo.getScheduleList().get(0).getEndTime();
            String studentName = banInfo.getStudentName();
            holder.banName.setText(lessonTime);
            holder.studentName.setText(studentName);
            holder.courseName.setText(banInfo.getBanName());
            // setHeight takes pixels, so these heights do not scale with screen density.
            holder.banName.setHeight(21);
            holder.studentName.setHeight(20);
            holder.courseName.setHeight(20);
            if (today==weekday){
                holder.classButton.setVisibility(View.VISIBLE);
                holder.classButton.setOnClickListener(mListener);
                // The row position is stored as an Integer tag, which MyClickListener casts back
                // in onClick.
                holder.classButton.setTag(position);
            }else{
                holder.classButton.setVisibility(View.GONE);
            }
        }else if (type.equals("STUDENT")) {
            BanInfo banInfo = dataList.get(position);
            String lessonTime = banInfo.getScheduleList().get(0).getStartTime()+"-"+banInfo.getScheduleList().get(0).getEndTime();
            // The teacher name comes from the first schedule, not from BanInfo's own teacherName
            // field.
            String teacherName = banInfo.getScheduleList().get(0).getTeacherName();
            holder.banName.setText(lessonTime);
            holder.studentName.setText(teacherName);
            holder.courseName.setText(banInfo.getBanName());
            holder.banName.setHeight(21);
            holder.studentName.setHeight(20);
            holder.courseName.setHeight(20);
            if (today==weekday){
                holder.classButton.setVisibility(View.VISIBLE);
                holder.classButton.setOnClickListener(mListener);
                holder.classButton.setTag(position);
            }else{
                holder.classButton.setVisibility(View.GONE);
            }
        }

        return view;

    }

    private final class ViewHolder {
        TextView banName;
        TextView studentName;
        TextView courseName;
        ImageView classButton;

        ViewHolder(View view) {
            banName = (TextView)view.findViewById(R.id.teacher_ban_name);
            studentName= (TextView)view.findViewById(R.id.teacher_student_name);
            courseName= (TextView)view.findViewById(R.id.teacher_course_name);
            classButton = (ImageView) view.findViewById(R.id.btn_class);
        }
    }
    /**
     * Turns a click into a row position by casting the view's tag to Integer, so the view must
     * carry such a tag or the cast fails.
     */
    public static abstract class MyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            myOnClick((Integer) v.getTag(), v);
        }
        public abstract void myOnClick(int position, View v);
    }
}
