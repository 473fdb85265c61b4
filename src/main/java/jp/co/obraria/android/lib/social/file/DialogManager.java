package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import jp.co.obraria.android.lib.social.R;

/**
 * Class for managing downloading data and errors
 *
 */
public class DialogManager implements View.OnClickListener {
	
	/** Url of downloading data */
	private String zipUrl;
	/** Url for succeeding downloading data */
	private String succeededUrl;
	/** Url for failing to download */
	private String errorUrl;
	/** check sum of downloading data */
	private String hashNum;
	/** message for user */
	private String downloadMessage;
	
	/** WebView for showing contents */
	private WebView webView;
	/** Dialog for downloading progerss */
	private DownloadDialog downloadDialog;
	/** Context */
	private Context context;
	/** AsyncDownloadTask */
	private AsyncDownloadTask downloadTask;
	
	public DialogManager(Context currentContext, WebView view,
			String message, String url, String succeedUrl, String failureUrl, String hash) {
		
		context = currentContext;
		webView = view;
		downloadMessage = message;
		zipUrl = url;
		succeededUrl = succeedUrl;
		errorUrl = failureUrl;
		hashNum = hash;
	}
	
	/**
	 * Make new instance of download dialog
	 */
	private void makeNewDialog(){
	
		// Only one dialog is kept; an earlier one is dismissed before it is replaced.
		if (downloadDialog != null)
			downloadDialog.dismiss();

		downloadDialog = new DownloadDialog(context, downloadMessage);
		downloadDialog.setCanceledOnTouchOutside(false);
		// The dialog can be closed only through its buttons or setResult.
		downloadDialog.setCancelable(false);
		downloadDialog.show();

		// The buttons are looked up after show(), because DownloadDialog inflates its content in
		// onCreate, which show() triggers.
		downloadDialog.findViewById(R.id.buttonCnacel).setOnClickListener(this);
		downloadDialog.findViewById(R.id.buttonOK).setOnClickListener(this);
		downloadDialog.findViewById(R.id.buttonRetry).setOnClickListener(this);
	}
	
	/**
	 * Show download dialog and start downloading data
	 */
	public void startDownloadDialog() {
		
		makeNewDialog();
		downloadTask = new AsyncDownloadTask(context, this);
		// URL first and hash second, the order AsyncDownloadTask.doInBackground reads them in.
		downloadTask.execute(new String[] {zipUrl, hashNum});
	}
	
	/**
	 * Change layout for error
	 */
	public void showErrorDialog() {
		
	    downloadDialog.changeToErrorLayout();
    }
	
	/**
	 * load url based on result of downloading
	 */
    public void setResult(Boolean result) {

	    String url;
	    if (result)
	    	url = succeededUrl;
	    else
	    	url = errorUrl;
	    
	    downloadDialog.dismiss();
	    webView.loadUrl(url);
    }
    
    /**
     * retry downloading data
     */
    public void retryDownload() {
        
        downloadDialog.changeToDownloadLayout();
        // A new task is needed for each attempt, because an AsyncTask instance can be executed
        // only once.
        downloadTask = new AsyncDownloadTask(context, this);
        downloadTask.execute(new String[] {zipUrl, hashNum});
    }

	@Override
    public void onClick(View v) {
	    if (v.getId() == R.id.buttonCnacel){
	    	// The task's onCancelled then dismisses the dialog and loads errorUrl.
	    	downloadTask.cancel(true);
	    }
	    else if (v.getId() == R.id.buttonOK)
	    	setResult(false);
	    else if (v.getId() == R.id.buttonRetry)
	    	retryDownload();
    }

}
