package com.weltenia.schedulednotification;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Keeps the whole alarm list as one JSON array in an app-private file.
 */
public class WelteniaAlarmJSONSerializer {
    private Context mContext;
    private String mFileName;
    private final String TAG = "AlarmJSONSerializer";

    public WelteniaAlarmJSONSerializer(Context context, String fileName){
        this.mContext = context;
        this.mFileName = fileName;
    }

    /**
     * Opening with MODE_PRIVATE truncates the file, so afterwards the loader sees length 0 and
     * returns an empty list.
     */
    public void emptyJSONFile() throws IOException {
        Writer writer = null;
        try{
            FileOutputStream out = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(out);
            writer.write("");
        }
        finally {
            if(writer != null)
                writer.close();
        }
    }

    public ArrayList<WelteniaAlarm> loadAlarmsFromFile() throws IOException, JSONException {
        ArrayList<WelteniaAlarm> alarms =new ArrayList<WelteniaAlarm>();
        File jsonFile = mContext.getFileStreamPath(mFileName);

        // A missing or zero-length file gives an empty list instead of an error.
        if(jsonFile.exists() && jsonFile.length() != 0) {
            BufferedReader reader = null;
            try {
                FileInputStream in = mContext.openFileInput(mFileName);
                reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder jsonString =new StringBuilder();
                String line = null;
                while((line = reader.readLine()) !=null) {
                    jsonString.append(line);
                }
                // Lines are joined without separators, which JSON tolerates. The cast throws
                // ClassCastException if the top-level value is not an array.
                JSONArray array = (JSONArray) new JSONTokener(jsonString.toString()).nextValue();
                for(int i = 0; i < array.length(); i++) {
                    alarms.add(new WelteniaAlarm(array.getJSONObject(i)));
                }
            } catch (FileNotFoundException e) {
                // Only FileNotFoundException is swallowed here and leaves the list empty. Other IO
                // and JSON errors reach the caller.
                Utils.e(TAG, "failed to load alarms from file. " +  e);
            } finally {
                if(reader != null)
                    reader.close();
            }
        }else
        {
            Utils.d("json file not found.");
        }

        return alarms;
    }

    /**
     * Overwrites the whole file with the given list. If any toJSON throws, the file is left
     * untouched.
     */
    public void saveAlarms(ArrayList<WelteniaAlarm> alarms)
            throws JSONException,IOException{
        JSONArray array = new JSONArray();
        for(WelteniaAlarm a: alarms) {
            array.put(a.toJSON());
        }

        Writer writer = null;
        try {
            FileOutputStream out = mContext.openFileOutput(mFileName,
                    Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(out);
            writer.write(array.toString());
        } finally {
            if (writer != null)
                writer.close();
        }
    }
}
