/*
 * A title-less dialog holding a download layout and an error layout in the same view, switched by
 * visibility. Its views are inflated in onCreate, which runs when the dialog is shown. For that
 * reason the two change methods must only be called after show(), and DialogManager calls show()
 * right after building the dialog.
 */
package jp.co.obraria.android.lib.social.file;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.obraria.android.lib.social.R;

/**
 * Class for Dialog for managing processes of downloading
 *
 */
public class DownloadDialog extends Dialog {
	
	/** Context */
	Context context;
	
	/** layout for downloading */
	private RelativeLayout downloadLayout;
	/** layout for showing errors */
	private RelativeLayout errorLayout;
	
	/** TextView for messages */
	private TextView messageView;
	/** message for users */
	private String downloadMessage;
	
	public DownloadDialog(Context currentContext, String message){
		super(currentContext);
		context = currentContext;
		downloadMessage = message;
		// The window feature must be requested before any content is set, which onCreate does
		// later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	/**
	 * Change layout for errors
	 */
	public void changeToErrorLayout(){
		// The layouts are null until onCreate has run.
		downloadLayout.setVisibility(View.INVISIBLE);
		errorLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Change layout for downloading
	 */
	public void changeToDownloadLayout(){
	    downloadLayout.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.INVISIBLE);		
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.dialog, null);
		downloadLayout = (RelativeLayout)dialogView.findViewById(R.id.downloadDialog);
		errorLayout = (RelativeLayout)dialogView.findViewById(R.id.errorDialog); 
		messageView = (TextView)dialogView.findViewById(R.id.messageView1);
		
		// The dialog always opens in the downloading state, with the error layout hidden.
		downloadLayout.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.INVISIBLE);
		messageView.setText(downloadMessage);
		
		setContentView(dialogView);
	}
	
}
