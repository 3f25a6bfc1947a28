/*
 * Implements the fetch binder call by running the storage refresh on an AsyncTask worker thread,
 * then reporting success and the update count to the caller's callback from onPostExecute.
 */
package com.galdador.leftpage;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.galdador.android.leftpage.common.IDataProviderFetch;
import com.galdador.android.leftpage.common.IDataProviderFetchResult;

class DataProviderServiceClosure extends IDataProviderFetch.Stub
{
	final DataProviderService m_service;

	DataProviderServiceClosure(DataProviderService service)
	{
		m_service = service;
	}

	@Override
	public void invokeDataFetch(Bundle params, final IDataProviderFetchResult callback)
	{
		new AsyncTask<Void, Void, Integer>(){
			@Override
			protected Integer doInBackground(Void... args)
			{
				try
				{
					return m_service.updateStorageContent();
				}catch (Exception ex)
				{
					Log.e("Acer-Leftpage", android.ext.util.Log.getStackTraceString(ex));
					// Any exception becomes -1, so the callback still fires and reports failure.
					return -1;
				}
			}

			@Override
			protected void onPostExecute(Integer count)
			{
				try
				{
					Bundle data = new Bundle();
					// Clamps -1 to 0, so a failure reports zero updates with the success flag
					// false.
					data.putInt("DataUpdateCount", Math.max(count, 0));
					callback.completeDataFetch(count >= 0, m_service.getComponentName(), data);
				}catch (Exception ex)
				{
					// Errors from calling the remote callback are only logged.
					Log.e("Acer-Leftpage", android.ext.util.Log.getStackTraceString(ex));
				}
			}
		}.execute();
	}
}
