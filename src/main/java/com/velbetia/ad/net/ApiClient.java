/*
 * Sends form-encoded POST requests and keeps downloaded images as files on disk. http_post builds
 * a fresh client and request for each attempt through getHttpClient and getHttpPost, returns the
 * body on status 200, and tries once more after a one-second pause. The bitmap methods map an
 * image URL to a file named after its last path segment. That file sits under external storage
 * when it is mounted, or under the app files directory otherwise. getBitmap and downloadBitmap
 * write the file when it is missing, and getBitmap and getBitmapFromLocal read it through
 * BitmapCache, keyed by the full path.
 */
package com.velbetia.ad.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.velbetia.ad.AdConfig;
import com.velbetia.ad.exception.AppException;
import com.velbetia.ad.utils.BitmapCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Static helpers for form POSTs and for images cached on disk under AdConfig.TEMP_STORAGE_PATH_DIR.
 */
public class ApiClient {
	public static final String UTF_8 = "UTF-8";
	public static final String DESC = "descend";
	public static final String ASC = "ascend";
	private static final int RETRY_TIME = 2;// 请求重试次数
	private static final int TIMEOUT_SOCKET = 10000;// 套接字超时
	private static final int TIMEOUT_CONNECTION = 10000;// 连接超时
	/**
	 * Built lazily by getUserAgent and reused for every later request.
	 */
	private static String appUserAgent;

	public static String getUserAgent() {
		if (appUserAgent == null || appUserAgent == "") {
			String model = Build.MODEL;
			String released = Build.VERSION.RELEASE;
			// For example, model X1 on release 9 gives android_X1/9/Android.
			appUserAgent = "android_" + model + "/" + released + "/Android";
		}
		return appUserAgent;
	}

	/**
	 * 创建 HttpClient 对象.
	 * 
	 * @return
	 */
	public static DefaultHttpClient getHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters,
				TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

		HttpClientParams.setRedirecting(httpParameters, true);
		HttpProtocolParams.setUserAgent(httpParameters, getUserAgent());

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		// The client has already been built from httpParameters at this point, so the charset is
		// also written into the client's own params.
		HttpProtocolParams.setContentCharset(httpParameters, UTF_8);
		httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, UTF_8);

		// 使用浏览器兼容的 cookie 规范
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);

		return httpClient;
	}

	public static HttpPost getHttpPost(String url, String userAgent)
			throws MalformedURLException {
		URL u = new URL(url);
		HttpPost httpPost = new HttpPost(url);
		// The port is always written out: when the URL has none, getPort is -1 and the scheme
		// default is used, so an http URL for host h without a port sends h:80.
		httpPost.addHeader("Host",
				u.getHost() + ":" + (u.getPort() == -1 ? u.getDefaultPort() : u.getPort()));
		httpPost.addHeader("Connection", "Keep-Alive");
		httpPost.addHeader("User-Agent", userAgent);
		httpPost.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY);
		return httpPost;
	}

	/**
	 * post请求URL
	 * 
	 * @param url
	 * @param params 
	 * @param files
	 * @return
	 */
	public static String http_post(String url, Map<String, Object> params, Map<String, File> files)
			throws AppException {
		String userAgent = getUserAgent();
		int time = 0;
		HttpPost httpPost = null;
		DefaultHttpClient httpClient = null;
		// Each value becomes text through String.valueOf, so a null value is sent as the string
		// null; the map's iteration order decides the field order.
		List<BasicNameValuePair> nvps = new LinkedList<BasicNameValuePair>();
		if(params!=null)
		{
			for (String key : params.keySet()) {
				try {
					nvps.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Retry trace with RETRY_TIME 2: attempt one fails with time 0; 0 is below 1, so it sleeps
		// and continues, and finally raises time to 1, so the loop runs again. Attempt two fails
		// with time 1, so the exception is wrapped and thrown, and finally raises time to 2.
		do {
			try {
				// A new client and request are needed for each attempt because finally aborts the
				// request and shuts down the connection manager after every try, whether it
				// succeeded or not.
				httpClient = getHttpClient();
				httpPost = getHttpPost(url, userAgent);
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,
						HTTP.UTF_8);
				httpPost.setEntity(entity);
				HttpResponse response = httpClient.execute(httpPost);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					throw AppException.http(statusCode);
				}
				// The body is read into a String before finally runs, so the shutdown does not cut
				// off the returned value.
				return EntityUtils.toString(response.getEntity());

			} catch (IOException e) {
				if (time < RETRY_TIME - 1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				e.printStackTrace();
				throw AppException.network(e);
			} catch (Exception e) {
				if (time < RETRY_TIME - 1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
					continue;
				}
				e.printStackTrace();
				throw AppException.http(e);
			} finally {
				time++;
				if (httpPost != null) {
					httpPost.abort();
				}
				httpClient.getConnectionManager().shutdown();
			}
		} while (time < RETRY_TIME);
		return null;
	}


	/**
	 * 从本地缓存读BitMap
	 *
	 * @param context
	 * @param image_url
	 * @return
	 */
	public static synchronized Bitmap getBitmapFromLocal(Context context, String image_url) {
		Bitmap bitmap = null;
		try {
			URL downloadURL = new URL(image_url);
			// Only the text after the last slash names the file, so two URLs ending in the same
			// name share one cache file. split drops trailing empty parts, so a URL ending in a
			// slash uses the segment before it.
			String[] urlArr = downloadURL.toString().split("/");
			String relativePath = AdConfig.TEMP_STORAGE_PATH_DIR+ urlArr[urlArr.length - 1];
			String mfilepath;
			// 缓存文件路径
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				mfilepath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + relativePath;
			} else {
				mfilepath = context.getFilesDir().getPath() + relativePath;
			}

			File tmpFile = new File(mfilepath);
			// A missing file gives null without any network access; an exception such as a
			// malformed URL is printed and also gives null.
			if (tmpFile.exists()) {

				bitmap = BitmapCache.get(mfilepath);
			} else {
				bitmap = null;
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * 判断自身缓存是否存在bitmap
	 * 
	 * @param context
	 * @param buUrl
	 * @return
	 */
	public static synchronized boolean checkBitmap(Context context, String buUrl) {

		// Reports only whether the file exists and does not decode it; the path is built the same
		// way as in getBitmapFromLocal, so both agree on where an image lives.
		boolean bmStr = false;

		try {
			URL downloadURL = new URL(buUrl);
			String[] urlArr = downloadURL.toString().split("/");
			String relativePath = AdConfig.TEMP_STORAGE_PATH_DIR
					+ urlArr[urlArr.length - 1];
			String mfilepath;
			// 缓存文件路径
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mfilepath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + relativePath;
			} else {
				mfilepath = context.getFilesDir().getPath()
						+ relativePath;
			}

			File tmpFile = new File(mfilepath);
			if (tmpFile.exists()) {

				bmStr = true;

			}

		} catch (Exception localException) {
			// Any failure is logged and reported as false.
			Log.i("lcwx", "1002");
		}

		return bmStr;
	}

	/**
	 * 图片下载
	 */
	public static Bitmap getBitmap(Context context, String buUrl) {
		// Unlike getBitmapFromLocal, checkBitmap and downloadBitmap, this method is not
		// synchronized.
		Bitmap bm = null;

		try {
			URL downloadURL = new URL(buUrl);

			String[] urlArr = downloadURL.toString().split("/");
			String relativePath = AdConfig.TEMP_STORAGE_PATH_DIR + urlArr[urlArr.length - 1];
			File tmpFile = null;
			File filetocr = null;
			String mfilepath;
			// 将文件存储到指定的文件中
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mfilepath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + relativePath;
			} else {
				mfilepath = context.getFilesDir().getPath()
						+ relativePath;
			}

			tmpFile = new File(mfilepath);

			boolean needDownload = true;

			// An existing file counts as complete. Otherwise the cache directory is created first
			// so the temp file below can be written; the result of mkdirs is ignored, so a
			// directory that already exists is fine.
			if (tmpFile.exists()) {
				needDownload = false;
			} else {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					filetocr = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ AdConfig.TEMP_STORAGE_PATH_DIR);
				} else {
					filetocr = new File(context.getFilesDir().getPath(),
							AdConfig.TEMP_STORAGE_PATH_DIR);
				}
				filetocr.mkdirs();
			}

			if (needDownload) {

				HttpURLConnection conn = (HttpURLConnection) new URL(buUrl)
						.openConnection();
				conn.setConnectTimeout(6 * 1000);
				conn.setDoInput(true);

				conn.connect();

				InputStream is = conn.getInputStream();

				// The image is decoded and then re-encoded as PNG at quality 100, so the stored
				// file is PNG whatever format the server sent. If decoding fails, bm is null,
				// compress throws, and the catch below handles it.
				bm = BitmapFactory.decodeStream(is);
				conn.disconnect();
				is.close();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				bm.compress(Bitmap.CompressFormat.PNG, 100, baos);

				// 下载为临时文件，下载完成后再改名
				File downTempFile = new File(mfilepath + ".tmp");
				if (downTempFile.exists()) {
					downTempFile.delete();
				}
				downTempFile.createNewFile();
				FileOutputStream fops = new FileOutputStream(downTempFile);

				byte[] bitmapByte = baos.toByteArray();
				ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);
				// available on a ByteArrayInputStream is the whole remaining length, so the buffer
				// holds every byte and the loop writes them in one pass.
				byte[] buffer = new byte[bis.available()];
				int len = 0;

				while ((len = bis.read(buffer)) != -1) {

					fops.write(buffer, 0, len);
				}
				if (bis != null) {
					bis.close();
				}
				if (fops != null) {
					fops.close();
				}

				// Only a complete file appears under the final name, so checkBitmap and
				// getBitmapFromLocal never see a partial one. If the rename fails, the next call
				// downloads again.
				downTempFile.renameTo(tmpFile);
			}

			// When the file is present, after a download or from before, the bitmap is loaded
			// through BitmapCache by full path and replaces the freshly decoded one. If the rename
			// failed, the file is absent and the decoded bitmap is returned instead.
			if (tmpFile.exists()) {

				bm = BitmapCache.get(mfilepath);
			}

		} catch (Exception localException) {
			// Any failure is logged and the method returns whatever bm held: null, unless decoding
			// had already succeeded before a later step failed.
			Log.i("lcwx", "1002");
		}

		return bm;
	}
	/**
	 * 图片下载
	 */
	public static synchronized void downloadBitmap(Context context, String buUrl) {


		try {
			// Runs the same path, download and write steps as getBitmap, but holds the class lock
			// and loads nothing. It only makes sure the file exists for later getBitmapFromLocal
			// or checkBitmap calls.
			URL downloadURL = new URL(buUrl);

			String[] urlArr = downloadURL.toString().split("/");
			String relativePath = AdConfig.TEMP_STORAGE_PATH_DIR + urlArr[urlArr.length - 1];
			File tmpFile = null;
			File filetocr = null;
			String mfilepath;
			// 将文件存储到指定的文件中
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mfilepath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + relativePath;
			} else {
				mfilepath = context.getFilesDir().getPath()
						+ relativePath;
			}

			tmpFile = new File(mfilepath);

			boolean needDownload = true;

			if (tmpFile.exists()) {
				needDownload = false;
			} else {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					filetocr = new File(Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ AdConfig.TEMP_STORAGE_PATH_DIR);
				} else {
					filetocr = new File(context.getFilesDir().getPath(),
							AdConfig.TEMP_STORAGE_PATH_DIR);
				}
				filetocr.mkdirs();
			}

			if (needDownload) {

				HttpURLConnection conn = (HttpURLConnection) new URL(buUrl)
						.openConnection();
				conn.setConnectTimeout(6 * 1000);
				conn.setDoInput(true);

				conn.connect();

				InputStream is = conn.getInputStream();

				// A decode failure leaves bm null and compress throws, so nothing is written and
				// the exception is only logged.
				Bitmap bm = BitmapFactory.decodeStream(is);
				conn.disconnect();
				is.close();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				bm.compress(Bitmap.CompressFormat.PNG, 100, baos);

				// 下载为临时文件，下载完成后再改名
				File downTempFile = new File(mfilepath + ".tmp");
				if (downTempFile.exists()) {
					downTempFile.delete();
				}
				downTempFile.createNewFile();
				FileOutputStream fops = new FileOutputStream(downTempFile);

				byte[] bitmapByte = baos.toByteArray();
				ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);
				byte[] buffer = new byte[bis.available()];
				int len = 0;

				while ((len = bis.read(buffer)) != -1) {

					fops.write(buffer, 0, len);
				}
				if (bis != null) {
					bis.close();
				}
				if (fops != null) {
					fops.close();
				}

				// If the rename fails, the .tmp file stays; the next call deletes it and downloads
				// again.
				downTempFile.renameTo(tmpFile);
			}


		} catch (Exception localException) {
			Log.i("lcwx", "1002");
		}

	}

}
