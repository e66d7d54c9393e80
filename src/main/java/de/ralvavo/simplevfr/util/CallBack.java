package de.ralvavo.simplevfr.util;

import android.content.Context;

/**
 * A simple call back listener for use of asynctasks.
 */
public interface CallBack {
	/**
	 * Update progress of an asynctask.
	 * @param context the calling activity
	 * @param percent percent of work done
	 * @param info information about the current progress
	 */
	public abstract void progress(Context context, int percent, String info);
	
	/**
	 * The asynctask has finished.
	 * @param context the calling activity
	 * @param page number of current page
	 * @param status some status message
	 */
	public abstract void onSuccess(Context context, int page, String status);
	
	/**
	 * The asynctask has encountered an error.
	 * @param context the calling activity
	 * @param errorCode an error code
	 * @param errorMessage an error message
	 */
	public abstract void onError(Context context, int errorCode, String errorMessage);
	
	/**
	 * Update the view afterwards with new data.
	 * @param page number of current page
	 * @param data new data to be inserted
	 */
	public void setData(int page, Object data);
}
