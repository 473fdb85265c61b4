package com.weltenia.schedulednotification;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists stored alarms with one toggle each. Toggles change the store in memory only, and the list
 * is written to file in onPause.
 */
public class WelteniaAlarmSettingActivity extends ListActivity {
    private List<Map<String, Object>> mData;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setContext(this);

        // Built once in onCreate. Toggles update mData too, since getView resets each row's
        // checked state from it.
        mData = prepareData();
        AlarmAdapter adapter = new AlarmAdapter(this);
        setListAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Toggle changes exist only in memory until this save.
        WelteniaAlarmStore.getInstance(this).saveAlarms();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Utils.d("#onListItemClick()");
    }

    private List<Map<String,Object>> prepareData() {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

        // remove expired alarm for one time alarm.
        WelteniaAlarmStore.getInstance(this).removeExpiredOnTimeAlarms();

        //prepare alarm list
        ArrayList<WelteniaAlarm> alarms = WelteniaAlarmStore.getInstance(this).getAlarms();
        for (WelteniaAlarm a : alarms) {
            // These map keys must match the ones getView reads back.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("alarm_desc", a.getSettingDescription());
            map.put("isValid", a.isIsEnabled());
            map.put("key", a.getKey());
            items.add(map);
        }
        return items;
    }

    public final class ViewHolder {
        public TextView desc;
        public ToggleButton tb;
    }
    public class AlarmAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public AlarmAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return mData.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // Layout and view ids are looked up by name at runtime. A layout named row with
                // ids alarm_desc and toggle_alarm must exist, or inflate and the casts fail.
                int lid = getResources().getIdentifier("row", "layout", getPackageName());
                convertView = mInflater.inflate(lid, null);
                holder.desc = (TextView) convertView.findViewById(getResources().getIdentifier("alarm_desc", "id", getPackageName()));
                holder.tb = (ToggleButton)convertView.findViewById(getResources().getIdentifier("toggle_alarm", "id", getPackageName()));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.desc.setText((String) mData.get(position).get("alarm_desc"));
            holder.tb.setChecked((Boolean)mData.get(position).get("isValid"));
            // The alarm key travels on the button's tag, so the listener knows which alarm to
            // update.
            holder.tb.setTag(mData.get(position).get("key"));
            // The listener is set on every bind, so a recycled row acts on the alarm it currently
            // shows.
            holder.tb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    String key = (String)v.getTag();
                    ToggleButton tb = ((ToggleButton)v);
                    boolean isEnabled = tb.isChecked();
                    mData.get(position).put("isValid", isEnabled);
                    WelteniaAlarmStore.getInstance(WelteniaAlarmSettingActivity.this).updateAlarm(key, isEnabled);
                    Utils.d("#onClick key = " + key);
                }
            });
            return convertView;
        }
    }
}
