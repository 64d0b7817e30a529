package com.evsalix.velocity.trial;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import unnamed.AppSettings;
import unnamed.DataTransferTask;
import unnamed.SuffixFilter;

/**
 * Started by VelocityCommunity and its connectivity receiver to upload the learned data of the
 * installed languages. Each start lists the languages, one "<folder>.ini" name per language folder,
 * and runs one DataTransferTask; a start while a task runs is ignored. The task reads the list, the
 * progress and the preferences back through the static accessors below.
 */
public class TransferDataService extends Service {

	/** The running upload, or null. DataTransferTask clears it when it ends. */
	public static DataTransferTask uploadTask = null;
	/** Languages handled so far by the running upload. */
	private static int uploadProgress = 0;

	private ArrayList filesToUpload = new ArrayList();
	private String fileExtension = AppSettings.iniExtension;
	private SharedPreferences prefs;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences("noema2", Context.MODE_PRIVATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (uploadTask == null) {
			listLanguages();
			uploadTask = new DataTransferTask(this);
			uploadTask.execute();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A language is a folder of the data directory that holds "<folder>.ini". The same list object
	 * is refilled, because the task reorders it through getFilesToUpload.
	 */
	private void listLanguages() {
		filesToUpload.clear();
		String[] folders = new File(AppSettings.dataDirectory).list();
		if (folders != null) {
			for (int i = 0; i < folders.length; i++) {
				String name = folders[i] + fileExtension;
				if (new File(AppSettings.dataDirectory + folders[i] + "/" + name).isFile()) {
					filesToUpload.add(name);
				}
			}
		}
	}

	public static ArrayList getFilesToUpload(TransferDataService service) {
		return service.filesToUpload;
	}

	public static String getFileExtension(TransferDataService service) {
		return service.fileExtension;
	}

	public static SharedPreferences getPreferences(TransferDataService service) {
		return service.prefs;
	}

	public static int getUploadProgress() {
		return uploadProgress;
	}

	public static void setUploadProgress(int progress) {
		uploadProgress = progress;
	}

	public static boolean isTransferring() {
		return uploadTask != null;
	}

	/** True when the folder already holds a .zip file. */
	public static boolean hasZipFile(String dir) {
		String[] zips = new File(dir).list(new SuffixFilter(".zip"));
		return zips != null && zips.length > 0;
	}

	/**
	 * Posts the file as multipart/form-data (one part "uploadedfile" carrying the file name) and
	 * returns the server's text, for example "... Token: abc." on success. A failure returns text
	 * that contains "error".
	 */
	public static String uploadFile(String path, String url) {
		String response;
		try {
			File file = new File(path);
			String boundary = "----velocity" + System.currentTimeMillis();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

			HttpPost post = new HttpPost(url);
			ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
			entity.setContentType("multipart/form-data; boundary=" + boundary);
			post.setEntity(entity);
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 25000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			HttpResponse httpResponse = new DefaultHttpClient(httpParams).execute(post);
			response = EntityUtils.toString(httpResponse.getEntity());
			int status = httpResponse.getStatusLine().getStatusCode();
			if (status != 200) {
				response = "error : server answered " + status + " " + response;
			}
		} catch (SocketTimeoutException e) {
			response = "error : Connection Timeout";
		} catch (Exception e) {
			response = "error : " + e.toString();
		}
		return response;
	}

	public final boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = false;
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if ((info != null) && info.isAvailable() && info.isConnected())
				connected = true;
		}
		return connected;
	}
}
