/*
 * Holds an app user id plus custom string records and hands them out as one map in which the user
 * id is stored under user_id.
 */
package com.weltenia.track.model;

import java.util.HashMap;
import java.util.Map;

public class CustomParamModel
{
  private static final String REQUEST_PARAM_USERID = "user_id";

  /** app user id */
  private String mUserId;

  /** custom parameter */
  private Map<String, String> mRecords;

  public CustomParamModel(String userId) throws IllegalArgumentException 
  {
    this.mUserId = null;

    this.mRecords = new HashMap<String, String>();

    // A null or empty id throws, so every constructed model has a non-empty user id.
    if ((userId == null) || (userId.length() <= 0)) 
    {
      throw new IllegalArgumentException("Argument is invalid.");
    }

    this.mUserId = userId;
  }

  public CustomParamModel(String userId, Map<String, String> records) throws IllegalArgumentException 
  {
    this.mUserId = null;

    this.mRecords = new HashMap<String, String>();

    if ((userId == null) || (userId.length() <= 0)) 
    {
      throw new IllegalArgumentException("Argument is invalid.");
    }

    this.mUserId = userId;

    if (records != null) 
    {
      // Entries are copied, so later changes to the caller's map do not reach the model.
      this.mRecords.putAll(records);
    }
  }

  public void setRecords(Map<String,String> records)
  {
    if (this.mRecords == null) 
    {
      this.mRecords = new HashMap<String, String>();
    }
    if (records != null) 
    {
      this.mRecords.putAll(records);
    }
  }

  public Map<String, String> getCustomParams()
  {
    if (this.mRecords == null) 
    {
      this.mRecords = new HashMap<String, String>();
    }

    // Runs on each call and overwrites any record named user_id. The internal map itself is
    // returned, so a caller's edits change the model.
    this.mRecords.put(REQUEST_PARAM_USERID, this.mUserId);

    return this.mRecords;
  }
}
