/*
 * Pairs one tracking record map with its type string; the map is stored and returned as given, not
 * copied.
 */
package com.weltenia.track;

import java.util.Map;

class TrackerInfo
{

    private Map<String, Object> mRecord;
    private String mType;

    public TrackerInfo(Map<String, Object> record,String Type)
    {
        mRecord = record;
        mType = Type;
    }

    public Map<String,Object> getTrackData(){ return mRecord; }
    public String getType(){ return mType; }
}
