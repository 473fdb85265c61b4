package jp.co.obraria.android.lib.social.download;

import android.content.Context;

import java.util.ArrayList;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Utilities;
import jp.co.obraria.android.lib.social.sound.SoundUtility;

/**
 * This Class is manager of all downloading this lib. 
 * This Class is singleton pattern 
 */
public class ResourceDownloadManager implements JsonResponseHeaderListener, ResourceDownloadControlListener {
    /** TAG */
    private final String TAG = "ResourceDownloadManager";
    
    /** first data index */
    public static final int DO_DOWNLOAD_DATA_INDEX = 0;
    
    /** The Singleton instance */
    private static ResourceDownloadManager self = new ResourceDownloadManager();
    
    /** The Downloading file controller */
    private ResourceDownloadController mDLController = null;
    
    /** The Version control file DataModel */
    private ResourceDownloadDataModel mModel = null;
    
    /** The Listener for UI */
    private ResourceDownloadManageListener mListener = null;
    
    /** The List of downloading data */
    private ArrayList<ResourceDownloadDataModel.DataInfo> mDataList = null;
    
    /** The Requesting url */
    private String mRequestUrl = null;
    
    /** The Requesting hash code */
    private String mHashCode = null;
    
    /** The Max data size */
    public int[] maxDataSize = {0};
    
    /**
     * Default Constructor <br/>
     * init common objects
     */
    private ResourceDownloadManager() {
        // The Downloading file controller
        mDLController = new ResourceDownloadController(this);
    }

    /**
     * sharing the Singleton instance 
     * 
     * @return - sharing the Singleton instance
     */
    public static ResourceDownloadManager getInstance() {
        // Created eagerly when the class loads, so every caller shares one controller, one data
        // list and one listener.
        return self;
    }

    /**
     * check existence of downloading data
     * 
     * @param context - this Context
     * @param listener - the JsonResponseHeaderListener
     */
    public void checkExistDownloadData(final Context context, final JsonResponseHeaderListener listener) {
        JsonResponseHeaderListener jsonResponseHeaderListener;
        if (listener == null) {
            // With no listener given, results go to this manager, whose onResult and onJsonData
            // only log.
            jsonResponseHeaderListener = self;
        } else {
            jsonResponseHeaderListener = listener;
        }
        // checkExistDownloadData and getLatestDownloadData differ only in the boolean passed here.
        mDLController.getJsonResponseHeader(context, false, jsonResponseHeaderListener);
    }
    
    /**
     * get latest downloading data
     * 
     * @param context - this Context
     * @param listener - the JsonResponseHeaderListener
     */
    public void getLatestDownloadData(final Context context, final JsonResponseHeaderListener listener) {
        JsonResponseHeaderListener jsonResponseHeaderListener;
        if (listener == null) {
            jsonResponseHeaderListener = self;
        } else {
            jsonResponseHeaderListener = listener;
        }
        mDLController.getJsonResponseHeader(context, true, jsonResponseHeaderListener);
    }
    
    /**
     * set the Listener for UI
     * 
     * @param listener - the Listener for UI
     */
    public void setResourceDownloadManageListener(ResourceDownloadManageListener listener) {
        mListener = listener;
    }
    
    /**
     * start downloading voice resource data
     * 
     * @param context - this Context
     * @param requestUrl - The Requesting url
     * @param hashCode - The Requesting hash code
     */
    public void startDownloadData(final Context context, final String requestUrl, final String hashCode) {
        mModel = new ResourceDownloadDataModel(context);
        // A new run has no data list until its version file is read (see reStartDownloadData).
        mDataList = null;
        // The old version file is removed before the new one is downloaded to the same path.
        mModel.deleteVersionFile();
        mDLController.downloadVersionControlFile(mModel.getVersionStorePath(), requestUrl);
        
        // Kept so reStartDownloadData can start over, and so onUnzipCompleted can save the hash
        // once every item is done.
        mRequestUrl = requestUrl;
        mHashCode = hashCode;
    }
    
    /**
     * restart downloading voice resource data
     * 
     * @param context - this Context
     */
    public void reStartDownloadData(final Context context) {
        // Items already unzipped have been removed from the list, so a restart resumes at the
        // first unfinished item. The list is set only once this run's version file was read.
        if (null != mDataList) {
            resourceDataDownload();
        } else {
            // no data list yet, so start over from the version control file
            startDownloadData(context, mRequestUrl, mHashCode);
        }
    }
    
    /**
     * cancel downloading voice resource data
     * 
     * @return - result of downloading data cancel
     */
    public boolean downloadCancel() {
        return mDLController.cancel();
    }
    
    /**
     * downloading voice resource data
     */
    public void resourceDataDownload() {
        // Always takes the head item, because onUnzipCompleted removes each finished item and the
        // list works as a queue. The list must be non-null and non-empty here, or get throws.
        ResourceDownloadDataModel.DataInfo dataInfo = mDataList.get(DO_DOWNLOAD_DATA_INDEX);
        // Every item is downloaded to the same zip path, so the previous temporary zip is cleared
        // first.
        mModel.deleteTemporaryZipDataFile();
        mDLController.downloadResourceData(mModel.getZipStorePath(), dataInfo.requestUrl);
    }

    /**
     * Required : implement of JsonResponseHeaderListener.onResult
     */
    @Override
    public void onResult(int result, int statusCode) {
        DLog.d(TAG, Utilities.appendStrings("onResult result code : [", Integer.toString(result), "] statusCode : [",
                Integer.toString(statusCode), "]"));
    }

    /**
     * Required : implement of JsonResponseHeaderListener.onJsonData
     */
    @Override
    public void onJsonData(ResourceDownloadJsonData jsonData) {
        DLog.d(TAG, Utilities.appendStrings("onJsonData requestUrl : [", jsonData.mRequestUrl, "]"));
        DLog.d(TAG, Utilities.appendStrings("onJsonData hashCode : [", jsonData.mHashCode, "]"));
    }

    /**
     * Required : implement of ResourceDownloadControlListener.onVersionControlFile
     */
    @Override
    public void onVersionControlFile() {
        // A one-element array lets getDownloadDataList return the total size as an out value; it
        // is reset so a second run does not add to the old total.
        maxDataSize[0] = 0;
        mDataList = mModel.getDownloadDataList(maxDataSize);
        if (null != mListener) {
            mListener.onPrepareDownload(mDataList.size(), maxDataSize[0]);
        }
    }

    /**
     * Required : implement of ResourceDownloadControlListener.onDownloadPreExecute
     */
    @Override
    public void onDownloadPreExecute() {
        if (null != mListener) {
            mListener.onStartProgress();
        }
    }
    
    /**
     * Required : implement of ResourceDownloadControlListener.onDownloadUpdateProgress
     */
    @Override
    public void onDownloadUpdateProgress(int dataSize) {
        if (null != mListener) {
            // Progress is reported per item against the head item's dataSize, not against the
            // total from onPrepareDownload.
            mListener.onUpdateDLProgress(dataSize, mDataList.get(DO_DOWNLOAD_DATA_INDEX).dataSize);
        }
    }
    
    /**
     * Required : implement of ResourceDownloadControlListener.onDownloadCompleted
     */
    @Override
    public void onDownloadCompleted() {
        if (null != mListener) {
            mListener.onFinishDownloadProgress(mDataList.get(DO_DOWNLOAD_DATA_INDEX).dataSize);
        }
        // Unzipping follows each download; onUnzipCompleted then starts the next item.
        mDLController.unzipDownloadData(mModel.getStoragePath(), mModel.getZipFileName());
    }
    
    /**
     * Required : implement of ResourceDownloadControlListener.onDownloadFail
     */
    @Override
    public void onDownloadFail() {
        if (null != mListener) {
            mListener.onDownloadFail();
        }
    }
    
    /**
     * Required : implement of ResourceDownloadControlListener.onUnzipStarted
     */
    @Override
    public void onUnzipStarted() {
        if (null != mListener) {
            mListener.onStartUnzipProgress();
        }
    }

    /**
     * Required : implement of ResourceDownloadControlListener.onUnzipCompleted
     */
    @Override
    public void onUnzipCompleted() {
        if (null != mListener) {
            mListener.onFinishUnzipProgress();
        }

        // save download data time stamp
        ResourceDownloadDataModel.DataInfo dataInfo = mDataList.get(DO_DOWNLOAD_DATA_INDEX);
        // The timestamp is saved per item as soon as it is unzipped, before any later item runs.
        DownloadUtility.setDownloadSharedPreferencesValueInt(mModel.getApplicationContext(),
                dataInfo.preferenceKey, dataInfo.timeStamp);
        // Removed only after its key and timestamp are read; the next item then becomes the head.
        mDataList.remove(DO_DOWNLOAD_DATA_INDEX);
        
        boolean emptyDataList = mDataList.isEmpty();
        if (!emptyDataList) {
            resourceDataDownload();
        } else {
            // if end of downloading voice resource data, save vocie hash code
            // and delete temporary data
            DownloadUtility.setDownloadSharedPreferencesValueString(mModel.getApplicationContext(),
                    "res_dl_voice_hash_value_key", mHashCode);
            // Temporary files are removed only at the very end; between items,
            // resourceDataDownload clears the zip.
            mModel.deleteVersionFile();
            mModel.deleteTemporaryZipDataFile();
            // if some data is downloaded, flush sound data info
            SoundUtility.getInstance().updateSoundDataInfo();
            if (null != mListener) {
                mListener.onCompletedDownload();
            }
        }
    }

    /**
     * Required : implement of ResourceDownloadControlListener.onCancelled
     */
    @Override
    public void onCancelled() {
        if (null != mListener) {
            mListener.onDownloadCancel();
        }
    }
}
