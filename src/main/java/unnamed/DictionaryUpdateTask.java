/*
 * Downloads each language file listed by NGramUpdateActivity on a background thread, unpacks it
 * into that language's data directory and reinstalls the language if it is loaded, while a
 * cancellable progress dialog shows how far the list has got. onPreExecute builds and shows the
 * dialog, doInBackground runs downloadLanguages, onProgressUpdate moves the bar, and onPostExecute
 * rewrites the settings file and sets preference flags when the returned message reports success.
 * The two dialog listeners call cancel and resetUpdateState on this task, and the download loop
 * checks isCancelled between chunks. A user dictionary file is moved aside around each install and
 * moved back afterwards.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.evsalix.velocity.trial.NGramUpdateActivity;
import com.evsalix.velocity.trial.R;
import com.evsalix.velocity.trial.VelocityIMETrial;
import com.evsalix.velocity.trial.VelocityJNI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

//Task runs on another thread and updates the ui
public final class DictionaryUpdateTask extends AsyncTask
{
	/**
	 * Context the progress dialog is built with; the activity field is used instead for
	 * preferences, settings and the language list.
	 */
	private Context		 context			= null;
	private ProgressDialog progressDialog	= null;
	private NGramUpdateActivity activity			= null;

	/**
	 * Name of the language being processed, kept in a field so the catch blocks can put it into
	 * the error message.
	 */
	private String languageName = null;

	@Override
	protected void onProgressUpdate( Object... values )
	{
		// publishProgress is given a one-element String array, so the varargs array itself is the
		// String[]; element 0 is a percentage below 100.
		String[] progress = (String[]) values;

		progressDialog.setProgress(Integer.parseInt( progress[ 0 ] ) );
	}

	public DictionaryUpdateTask( NGramUpdateActivity act, Context ctx )
	{
		activity = act;
		context = ctx;
	}

	@Override
	protected void onPreExecute()  //Runs in the UI thread
	{
		super.onPreExecute();

		// Built here because onPreExecute runs on the UI thread before doInBackground starts.
		progressDialog = new ProgressDialog( context );
		progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
		progressDialog.setIcon( R.drawable.velocity_icon );
		progressDialog.setTitle( R.string.update_activity );
		progressDialog.setMessage("This may take some time, please wait...");
		// Back press and the negative button both lead to cancelling the task, through the two
		// listeners set below.
		progressDialog.setCancelable(true);

		//cancelling the dialog stops the download
		progressDialog.setButton( AlertDialog.BUTTON_NEGATIVE, "Cancel",
				new CancelClickListener( this ) );
		
		progressDialog.setOnCancelListener(new DialogCancelListener( this ));
		
		progressDialog.show();
	}

	@Override
	protected Object doInBackground( Object... params )  //Runs in the background thread
	{
		// The returned message becomes onPostExecute's argument; after cancel, AsyncTask calls
		// onCancelled instead, which is why the listeners dismiss the dialog themselves.
		return downloadLanguages();
	}

	@Override
	protected void onPostExecute( Object result )  //Runs in the UI thread
	{
		try
		{
			// The result reflects only the last language processed, because each loop iteration
			// overwrites it. If no language ran, the result is null and nothing is updated.
			if (result != null && ((String) result).contains( "successively" ))
			{
				// Success is a substring test for "successively" in the message. The settings file
				// is rewritten, read back from AppSettings.iniPath and saved, in that order.
				VelocityIMETrial.getAppSettings( activity.getApplicationContext() ).rewriteIniFile();
				VelocityIMETrial.getAppSettings( activity.getApplicationContext() ).loadIni( AppSettings.iniPath );
				VelocityIMETrial.getAppSettings( activity.getApplicationContext() ).saveIni();
				
				// commit writes each flag synchronously before the next edit starts.
				NGramUpdateActivity.getPrefs(activity).edit().putBoolean( "noema.reloadvelocity", true ).commit();
				NGramUpdateActivity.getPrefs(activity).edit().putBoolean( "noema.trigramupdated2.1.3", true ).commit();
			}

			// Checked first because the dialog may already have been dismissed.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
		catch( Exception e )
		{
			// Any failure while reloading settings or dismissing the dialog ends up here.
			NGramUpdateActivity.shouldSkipUpdate();
		}
	}

	/**
	 * Zeroes the count of updated languages and clears the update-done flag. It is called from the
	 * dialog listeners on the UI thread and from downloadLanguages on the worker thread after a
	 * cancel, a failure, or a false return from the native update.
	 */
	final void resetUpdateState()
	{
		NGramUpdateActivity.setUpdateCount(0);
		NGramUpdateActivity.getPrefs(activity).edit().putBoolean( "noema.trigramupdated2.1.3", false ).commit();
	}
	
	private String downloadLanguages()
	{
		// Overwritten by each language's extract message; after a cancel it still holds the
		// previous language's message.
		String result = null;
		// Declared outside the try so the finally block can move a set-aside user dictionary back.
		String userDictPathStr = null;
		String userDictTmpPathStr = null;
		
		try
		{
			String activeContext = activity.getSharedPreferences( "noema2", Context.MODE_PRIVATE ).getString( "noema.activecontext", null );
			
			//if set, move the active language to the front of the list
			if( activeContext != null )
			{
				// The list holds file names, so the active context name gets the ini extension
				// appended before the lookup; the swap then puts that entry at index 0 of the list
				// getLanguageFiles returns.
				int indexOfActive = NGramUpdateActivity.getLanguageFiles(activity).indexOf( activeContext + NGramUpdateActivity.getIniExtension(activity) );
				
				if( indexOfActive != -1 )
					Collections.swap(NGramUpdateActivity.getLanguageFiles(activity), 0, indexOfActive );
			}
			
			// Any exception ends the whole loop, so languages after a failed one are not tried.
			for ( int i = 0; i < NGramUpdateActivity.getLanguageFiles(activity).size(); i++ )
			{
				// Drops the last four characters of the file name and lowercases the rest, e.g.
				// "Czech.ext" (9 chars) gives substring(0, 5), which becomes "czech".
				languageName = ((String) NGramUpdateActivity.getLanguageFiles(activity).get( i )).substring( 0, ((String) NGramUpdateActivity.getLanguageFiles(activity).get( i )).length()-4 ).toLowerCase();

				String dirPath = AppSettings.dataDirectory + languageName + "/";
				File file = new File( dirPath );
				// This version string is part of both dictionary paths, e.g. dirPath + "czech-" +
				// version + suffix.
				String trainedVersion = VelocityIMETrial.getAppSettings( activity.getApplicationContext() ).getFirstEntry( languageName );
				userDictPathStr = dirPath+languageName+"-"+trainedVersion+NGramUpdateActivity.getUserFreqSuffix(activity);
				String trainedDictPathStr = dirPath+languageName+"-"+trainedVersion+NGramUpdateActivity.getTrainedFreqSuffix(activity);
				// Reset on each pass so a previous language's dictionary is not moved by the
				// finally block or the failure branch.
				userDictTmpPathStr = null;
				
				// A missing directory is created instead and then holds no user dictionary, so
				// nothing is moved aside.
				if( file.exists() && file.isDirectory() )
				{
					userDictTmpPathStr = dirPath+languageName+"-"+trainedVersion+NGramUpdateActivity.getUserFreqTmpSuffix(activity); 
					String[] children = file.list();

					if ( children != null )
					{
						for (int j = 0; j < children.length; j++)
						{
							// Compared with the full path ignoring case, so a name differing only
							// in case is also moved.
							String child = dirPath+children[ j ];

							// The user dictionary is moved aside before the download and install.
							// It is moved back after the install, whether or not it succeeds.
							if( child.equalsIgnoreCase( userDictPathStr ) )
							{
								//move user dict file out
								new File( child ).renameTo( new File( userDictTmpPathStr ) );
							}
						}
					}				
				}
				else
					file.mkdir();
				
				// Each language is fetched with its own POST request; the URL and the local file
				// name both use the language name.
				String address = AppSettings.languagesLayoutsUrl +"velocity_"+languageName+AppSettings.fileExtension;
				
				HttpPost httppost = null;
				HttpEntity entity = null;
				InputStream is = null;
				
				httppost = new HttpPost(address);
				
				HttpParams httpParameters = new BasicHttpParams();
				// Connecting is limited to 10 s and each read to 15 s; a read timeout arrives as
				// SocketTimeoutException and is caught below.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 15000);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				
				HttpResponse response = httpclient.execute(httppost);
				entity = response.getEntity();
				is = new BufferedInputStream(entity.getContent(), 8192);
				
				// Written inside the language directory, which exists at this point because it was
				// created above if missing.
				String filePath = AppSettings.dataDirectory+languageName+"/velocity_"+languageName+NGramUpdateActivity.getVcdExtension(activity);
				OutputStream output = new FileOutputStream( filePath );
				
				byte data[] = new byte[1024];
				int count;
				
				// Copies in 1024-byte chunks, checking for cancellation before writing each chunk.
				while ((count = is.read(data)) != -1)
				{
					// allowing cancellation of downloading
					if( isCancelled() )
					{
						output.close();
						is.close();
						// The partial download is removed; the finally block still moves the user
						// dictionary back.
						new File( filePath ).delete();

						resetUpdateState();
						
						// Returns the previous language's message, or null if this was the first
						// language.
						return result;
					}
					
					// Progress counts languages, not bytes: with 4 files and i = 1 it is 100 * 1 /
					// 4 = 25, sent again for every chunk of that file.
					publishProgress( new String[] { (100 * i / NGramUpdateActivity.getLanguageFiles(activity).size()) + "" });
					output.write(data, 0, count);
				}
					
				output.flush();
				output.close();
				is.close();

				// Unpacks the downloaded archive and returns a status message; once this returns,
				// the archive is deleted whatever the outcome.
				result = AppSettings.extractLanguageFile( "velocity_" + languageName + NGramUpdateActivity.getVcdExtension(activity) , filePath);
				
				new File( filePath ).delete();
				
				// The test here is endsWith, stricter than the contains check in onPostExecute.
				if (result.endsWith("successively"))
				{
					// Counts languages installed in this run; resetUpdateState sets it back to 0.
					NGramUpdateActivity.setUpdateCount(NGramUpdateActivity.getUpdateCount()+1);
					
					String origCdb= AppSettings.dataDirectory+languageName+"/"+languageName+AppSettings.fileExtension; 
					// After a successful unpack, the file named languageName plus fileExtension in
					// the language directory is deleted.
					new File( origCdb ).delete();
					
					File userDictTmpPath = null; 
					
					// Only when a dictionary was set aside: the file at the old path is deleted
					// first so the rename has a free target.
					if( userDictTmpPathStr != null && (userDictTmpPath = new File( userDictTmpPathStr )).exists() )
					{
						//delete old
						new File( userDictPathStr ).delete();
						
						//replace with new
						userDictTmpPath.renameTo( new File( userDictPathStr ) );
						
						//expand the file, if necessary
						File userDict = new File( userDictPathStr );
						
						// Pads the user dictionary with zero bytes up to the trained dictionary's
						// length, e.g. trained 1000 bytes and user 900 bytes gives 100 zeros at
						// the end; a user file that is as long or longer is left as is.
						long fileSizeChange = (new File( trainedDictPathStr ).length()-userDict.length());
						
						if( fileSizeChange > 0 )
						{
							// Mode "rws" writes each byte and the file metadata through to storage
							// synchronously.
							RandomAccessFile randomAccessFile = new RandomAccessFile( userDictPathStr, "rws" );
							
							randomAccessFile.seek( randomAccessFile.length() );
							
							for( int add=0; add< fileSizeChange; ++add )
							{
								randomAccessFile.writeByte( 0x00 );
							}
							
							randomAccessFile.close();
						}
						
						String customDict = dirPath + languageName + "-custom.vic";
						
						// The native update runs only when a custom dictionary file exists; a
						// false result clears the update state, but the loop goes on.
						if( new File( customDict ).exists() )
						{
							if( !VelocityJNI.startUpdate( dirPath, languageName, trainedVersion ) )
							{
								resetUpdateState();
							}
						}
					}
					
					VelocityIMETrial.getAppSettings( activity.getApplicationContext() );
					
					// A loaded language is unloaded and installed again so the new files are used.
					if( AppSettings.isLoadedLanguage( languageName ) )
					{
						VelocityIMETrial.getAppSettings( activity.getApplicationContext() ).unloadLanguage( languageName );
						VelocityIMETrial.getAppSettings( activity.getApplicationContext() ).installLanguage( languageName );
					}
				}
				else if( userDictTmpPathStr != null )
					new File( userDictTmpPathStr ).renameTo( new File( userDictPathStr ) );
			}
		}
		catch( SocketTimeoutException e )
		{
			NGramUpdateActivity.shouldSkipUpdate();
			resetUpdateState();

			// Replaces any earlier success message with this error text, naming the language that
			// failed.
			result = languageName + "Not added. Error: " + e.toString();
		}
		catch( Exception e )
		{
			NGramUpdateActivity.shouldSkipUpdate();
			resetUpdateState();

			// Same handling as the timeout case; the message differs only by a leading space.
			result = languageName + " Not added. Error: " + e.toString();
		}
		finally
		{
			// A failed or cancelled download puts the moved user dictionary back in place.
			if( userDictTmpPathStr != null )
				new File( userDictTmpPathStr ).renameTo( new File( userDictPathStr ) );
		}
		
		return result;
	}
}
