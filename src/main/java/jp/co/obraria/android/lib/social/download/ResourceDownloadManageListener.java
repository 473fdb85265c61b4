/*
 * Callbacks through which ResourceDownloadManager reports each stage of a resource download to the
 * UI: preparation, progress, unzip, completion, cancellation and failure.
 */
package jp.co.obraria.android.lib.social.download;

/**
 * The Interface for each downloading status
 */
public interface ResourceDownloadManageListener {
    public void onStartProgress();

    public void onPrepareDownload(int dataCount, int totalDataSize);

    /**
     * downloadSize is the progress so far, and resourceSize is the size of the item currently
     * being fetched.
     */
    public void onUpdateDLProgress(int downloadSize, int resourceSize);

    public void onFinishDownloadProgress(int resourceSize);

    public void onStartUnzipProgress();

    public void onFinishUnzipProgress();

    public void onCompletedDownload();

    public void onDownloadCancel();

    public void onDownloadFail();
}
