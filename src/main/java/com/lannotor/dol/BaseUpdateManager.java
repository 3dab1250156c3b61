/*
 * Checks whether a newer build of the app exists and, if it does, either sends the user to the
 * store page or downloads the apk and starts the system installer. After the constructor stores
 * the context, checkUpdateInfo reads the installed package info and calls downloadVersion. That
 * starts one of two background runnables: one reads an XML version file from the server list, the
 * other scans the store page for a version string. The runnables fill mVersionInfo and post
 * message codes to mHandler on the main looper, which forwards each code to the web layer through
 * Common.sendJavascript and starts the apk download or the store dialog.
 */
package com.lannotor.dol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.lannotor.Common;
import com.lannotor.EventMessageCmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BaseUpdateManager {
	/**
	 * Name of the SharedPreferences file that holds the lastUpdateTime timestamp used by
	 * isTodayUpdated and saveTodayUpdated.
	 */
	protected String update_tag="update";
	/**
	 * Authority passed to FileProvider.getUriForFile on Android 7 and later; it has to match a
	 * provider declared for the app, or that call throws.
	 */
	protected String m_sProvider = "com.lannotor.fileprovider";
	/**
	 * Appended to each base URL in m_sWebUrls to build the address of the version XML.
	 */
	protected String m_sVersion = "app_update.xml";		
	/**
	 * mCheckingVersionFromURL tries these in order until one returns a parseable XML, while
	 * mdownApkRunnable downloads the apk from the first entry only.
	 */
	protected String []m_sWebUrls = {
		"https://www.update-server.example/files/",
		"https://mirror.update-server.example/files/",
	};
	/**
	 * Serves both as the page scanned by mCheckingVersionFromPlay and as the address opened by
	 * showMarketUpdate.
	 */
	protected String m_sMarket = "https://play.google.com/store/apps/details?id=com.lannotor.xxx";
	/**
	 * Milliseconds after a "no newer version" result during which downloadVersion skips the XML
	 * check.
	 */
	protected int CHECK_UPDATE_TIME = 7200000; // 2hrs
	/**
	 * When true, a newer version opens the store dialog instead of downloading the apk.
	 */
	protected boolean bUpdateFromMarket = false;
	/**
	 * When true, the store page is scanned instead of the XML, and the CHECK_UPDATE_TIME window is
	 * not consulted.
	 */
	protected boolean bCheckVersionFromMarket = false;
	/**
	 * Read by the download loop after each chunk; setting it to true stops the download.
	 */
	protected boolean interceptFlag = false;
	
	protected PackageInfo mPackageInfo;
	protected Context mContext;
	protected String res_string_update_error;
	protected String res_string_update_there;
	protected String res_string_update_market;
	protected String res_string_download;
	protected String res_string_chk_version;

	protected int progress;

	/**
	 * Filled by ReadMyVersionXML; versionFile is both the path appended to the first server URL
	 * and, by its last name part, the local file name in Downloads.
	 */
	protected VersionInfo mVersionInfo = new VersionInfo();

	/**
	 * Message codes posted to mHandler; each one is also sent to JavaScript unchanged as para1.
	 */
	protected static final int MSG_DOWN_NOTNEED = 1;
	protected static final int MSG_DOWN_UPDATE = 2;
	protected static final int MSG_DOWN_APK = 3;
	protected static final int MSG_DOWN_FINISH = 4;
	protected static final int MSG_APK_NULL = 5;
	protected static final int MSG_INSTALL_FAIL = 6;
	protected Thread downLoadThread;

	/**
	 * Bound to the main looper so that dialogs, thread starts and installer launches coming from
	 * the background runnables all happen on the UI thread.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			JSONObject jsonData;
			int what = msg.what;
			jsonData = new JSONObject();
			try {
				jsonData.put("cmd", EventMessageCmd.APP_CHECK_UPDATE);
				jsonData.put("para1", what);
				switch (what) {
					case MSG_DOWN_APK:
						if( bUpdateFromMarket )
							showMarketUpdate();
						else
						{
							jsonData.put("para2",res_string_download);
							Common.sendJavascript(jsonData);
							// downLoadThread is shared with the version-check threads, so it only
							// refers to the most recently started one.
							downLoadThread = new Thread(mdownApkRunnable);
							downLoadThread.start();
						}
						break;
					case MSG_DOWN_NOTNEED:
						Common.sendJavascript(jsonData);
						break;
					case MSG_DOWN_UPDATE:
						jsonData.put("para2", msg.obj);
						Common.sendJavascript(jsonData);
						break;
					case MSG_DOWN_FINISH:
						Common.sendJavascript(jsonData);
						// Rebuilds the same path mdownApkRunnable wrote to, using only the last
						// name part of versionFile.
						File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						File file = new File(root, new File(mVersionInfo.versionFile).getName());
						OnDownloadFinishAPK(file);
						break;
					case MSG_APK_NULL:
					case MSG_INSTALL_FAIL:
						jsonData.put("para2", msg.obj);
						Common.sendJavascript(jsonData);
						break;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Subclasses can override this to act on the downloaded file; by default it launches the
	 * installer.
	 */
	protected void OnDownloadFinishAPK(File file) {
		installApk(file);
	}

	/**
	 * The package info has to be loaded before downloadVersion, because both check runnables
	 * compare against mPackageInfo.
	 */
	public void checkUpdateInfo() {
		try {
			PackageManager pm = mContext.getPackageManager();
			mPackageInfo = pm.getPackageInfo(mContext.getPackageName(), 0);
			downloadVersion();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			mPackageInfo.versionCode = 0;
			mPackageInfo.versionName = "";
		}
	}

	/**
	 * True while the last saved check is within the window, for example lastUpdateTime 1,000,000
	 * with the 7,200,000 ms window stays true until the clock reaches 8,200,000; a missing key
	 * reads as 0, so it is false.
	 */
	protected boolean isTodayUpdated() {
		long currentTimeMillis = System.currentTimeMillis();
		SharedPreferences preferences = mContext.getSharedPreferences(update_tag,
				Context.MODE_PRIVATE);
		long lastUpdateTime = preferences.getLong("lastUpdateTime", 0);
		return (lastUpdateTime + CHECK_UPDATE_TIME) >= currentTimeMillis;
	}

	/**
	 * Only called when the server version is not newer, so a found update or a failed check is
	 * checked again on the next call.
	 */
	protected void saveTodayUpdated() {
		SharedPreferences preferences = mContext.getSharedPreferences(update_tag, Context.MODE_PRIVATE);
		long currentTimeMillis = System.currentTimeMillis();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("lastUpdateTime", currentTimeMillis);
		editor.commit();
	}

	/**
	 * Only the OK button is set; tapping it opens m_sMarket with ACTION_VIEW, usually in a browser
	 * or store app.
	 */
	protected void showMarketUpdate(){
		new AlertDialog.Builder(mContext)
				.setTitle(res_string_update_there)
				.setMessage(res_string_update_market)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(m_sMarket));
						mContext.startActivity(it);
					}
				}).show();
	}
	
	protected void downloadVersion() {
		if( bCheckVersionFromMarket )
		{
			downLoadThread = new Thread(mCheckingVersionFromPlay);
			downLoadThread.start();
		}
		else if (isTodayUpdated())
			mHandler.sendEmptyMessage(MSG_DOWN_NOTNEED);
		else {
			downLoadThread = new Thread(mCheckingVersionFromURL);
			downLoadThread.start();
		}
	}

	protected void installApk(File file) {
		// The file must exist and its name must end in .apk, otherwise MSG_APK_NULL is reported
		// and no installer starts.
		if (!file.exists() || !file.toString().endsWith(".apk") ) {
			mHandler.obtainMessage(MSG_APK_NULL, "File miss.").sendToTarget();
			return;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) //android 7.0
			{
				Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
						.setData(FileProvider.getUriForFile(mContext, m_sProvider, file));
				mContext.startActivity(install);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()),
								"application/vnd.android.package-archive");
				mContext.startActivity(intent);
			}
		}
		catch (Exception e) {
			// Any failure here, such as no activity able to handle the intent, is reported as
			// MSG_INSTALL_FAIL with the exception text.
			mHandler.obtainMessage(MSG_INSTALL_FAIL, String.format("Install exception. %s", e.getMessage())).sendToTarget();
		}
	}

	protected void UnInstallApplication(String packageName) {
		// The argument is parsed as the whole URI, so it must already be in the package: form that
		// ACTION_DELETE expects.
		Uri packageUri = Uri.parse(packageName);
		Intent UninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
		mContext.startActivity(UninstallIntent);
	}

	/**
	 * If the setting reads 0 or is missing, the security settings screen opens so the user can
	 * allow installs from unknown sources.
	 */
	protected void CheckUnknownSource(){
		boolean isAllowInstallApk = false;
		try {
			isAllowInstallApk = Settings.Secure.getInt(
					mContext.getContentResolver(), 
					Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		if (!isAllowInstallApk) {
			mContext.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
		}
	}

	protected Runnable mCheckingVersionFromURL = new Runnable(){
		@Override
		public void run() {
			showWaitDialog(true,res_string_chk_version);
			boolean bSuccess = false;
			int nTotalUrls = m_sWebUrls.length;
			String sMsg;
			// Stops at the first server that returns HTTP 200 with a valid XML; each failure is
			// logged and the next URL is tried.
			for(int i=0;i<nTotalUrls;i++){
				sMsg	= null;
				try{
					URL url = new URL(m_sWebUrls[i]+m_sVersion);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10000);
					conn.setUseCaches(false);
					conn.connect();
					// Any status other than 200 counts as a failure for this server.
					if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
						InputStream is = conn.getInputStream();
						if(ReadMyVersionXML(is,mVersionInfo)){
							bSuccess = true;
						}
						else
							sMsg = "ReadMyVersionXML - false";
					}
					else{
						sMsg = "HttpURLConnection - not HTTP_OK.";
					}
					conn.disconnect();
					if(bSuccess){
						break;
					}
				}
				catch (MalformedURLException e) {
					sMsg = "HttpURLConnection - MalformedURLException.";
				}
				catch (IOException e) {
					sMsg = "HttpURLConnection - IOException.";
				}	
				if(sMsg!=null){
					Common.DebugLog("mCheckingVersionFromURL", sMsg);
					Common.writeLog(String.format("[mCheckingVersionFromURL] %s",sMsg));
				}
			}
			// Only a strictly higher integer versionCode starts an update; an equal or lower one
			// also records the check time.
			if(bSuccess){
				if(mVersionInfo.versionCode >
				mPackageInfo.versionCode){
					mHandler.sendEmptyMessage(MSG_DOWN_APK);
				} else {
					mHandler.sendEmptyMessage(MSG_DOWN_NOTNEED);
					saveTodayUpdated();
				}
			}
			else{
				// If every server failed, the result is reported as "not needed" but no time is
				// saved, so the next call checks again.
				mHandler.sendEmptyMessage(MSG_DOWN_NOTNEED);
			}
			showWaitDialog(false,"");
		}
	};

	protected Runnable mCheckingVersionFromPlay = new Runnable(){
		@Override
		public void run() {
			showWaitDialog(true,res_string_chk_version);
			BufferedReader buf = null;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(m_sMarket).openConnection();
				conn.connect();
				buf = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				String versionMatch;
				int version_compare;
				// Takes the dotted digits after the softwareVersion label and any non-word
				// characters, for example "softwareVersion": "1.2.3" yields 1.2.3.
				Pattern	version_pattern = Pattern.compile("\"softwareVersion\"\\W*([\\d\\.]+)");
				while ((line = buf.readLine()) != null) {
					Matcher m = version_pattern.matcher(line);
					versionMatch = "";
					if (m.find())
						versionMatch = m.group(1);
					else
						continue;
					if (!versionMatch.isEmpty()) { // we have found the match
						// compared number by number, so that 1.10 is newer than 1.9
						String[] store = versionMatch.split("\\."), installed = mPackageInfo.versionName.split("\\.");
						version_compare = 0;
						// Stops at the first part that differs, and a missing part counts as 0, so
						// 1.2 equals 1.2.0 and 2.0.1 is newer than 2.0.
						for (int i = 0; version_compare == 0 && i < Math.max(store.length, installed.length); i++)
							version_compare = Integer.compare(i < store.length ? Integer.parseInt(store[i]) : 0, i < installed.length ? Integer.parseInt(installed[i]) : 0);
						if (version_compare > 0)
							mHandler.sendEmptyMessage(MSG_DOWN_APK);
						else
							mHandler.sendEmptyMessage(MSG_DOWN_NOTNEED);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (buf != null) {
					try {
						buf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			showWaitDialog(false,"");
		}
	};

	// Downloads the apk named in the version info from the first update server
	// into the public downloads directory, under the same file name.
	protected Runnable mdownApkRunnable = new Runnable() {  	
		@Override  
		public void run() {
			try {
				// Without mounted external storage the user sees only a toast, and no message code
				// reaches JavaScript.
				if( !Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// a toast needs a looper, so show it on the main thread
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, res_string_update_error, Toast.LENGTH_LONG).show();
						}
					});
					return;
				}   			  		    			
				if( m_sWebUrls.length >0 ){
					// Only the first server is used for the apk, even if the version XML came from
					// another one.
					URL url = new URL( m_sWebUrls[0] + mVersionInfo.versionFile);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
										
					conn.connect();
					int filesize = conn.getContentLength();
					InputStream is = conn.getInputStream();
					
					File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);   	        
					File file = new File(root, new File(mVersionInfo.versionFile).getName());			
					FileOutputStream fos = new FileOutputStream(file);
					
					byte[] buffer = new byte[0x8000];
					int len;
					int iDownloaded_size = 0;
					int iLastProgress = 0;
					
					try {
						while ((len = is.read(buffer)) > 0) {
							try{
								fos.write(buffer,0,len);
							}
							catch(IOException e){
								fos.close();
								is.close();
								mHandler.obtainMessage(MSG_APK_NULL, "[Download APK]IOException. fos.write").sendToTarget();
								return;
							}
							iDownloaded_size += len;

							//we will emit a message on basis of integer values only
							progress = Math.round((float)iDownloaded_size * 100 / filesize);

							//this is so that we don't send messages when overall progress doesn't change
							if(progress > iLastProgress){
								iLastProgress = progress;
								mHandler.obtainMessage(MSG_DOWN_UPDATE, progress).sendToTarget();
							}
							// Checked once per chunk; on stop, the partial file is left in
							// Downloads and MSG_APK_NULL is reported.
							if (interceptFlag||Thread.interrupted()){
								fos.flush();
								fos.close();
								is.close();
								mHandler.obtainMessage(MSG_APK_NULL, "interceptFlag || Thread.interrupted").sendToTarget();
								return;
							}
						}
						fos.flush();
						fos.close();
						is.close();
					} catch (IOException e) {
						fos.flush();
						fos.close();
						is.close();
						mHandler.obtainMessage(MSG_APK_NULL, String.format("[Download APK]IOException. %s",e.getLocalizedMessage())).sendToTarget();
						return;
					}
					// A download counts as complete only when the bytes read reach the
					// Content-Length reported by the server.
					if (iDownloaded_size >= filesize)
						mHandler.sendEmptyMessage(MSG_DOWN_FINISH);  
					else
						mHandler.obtainMessage(MSG_APK_NULL, "file size error.").sendToTarget();
					fos.close();
					is.close();
				}
			} catch (MalformedURLException e) {
				mHandler.obtainMessage(MSG_APK_NULL, "[Download APK]MalformedURLException.").sendToTarget();
				e.printStackTrace();   		
			} catch (IOException e) {
				mHandler.obtainMessage(MSG_APK_NULL, String.format("[Download APK]IOException. %s",e.getLocalizedMessage())).sendToTarget();
				e.printStackTrace();   		
			}   		  
		}  
	}; 

	/**
	 * Expects a root element named update holding version and file elements, and uses the value
	 * attribute of the first of each. A version value that is not a base-10 integer leaves
	 * info.versionCode unchanged, and the method still returns true.
	 */
	protected boolean ReadMyVersionXML(InputStream is,VersionInfo info){	 	
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		Element element;
		Document doc;
		// the version file comes from the network, so external entities are not resolved
		try {
			// If the parser does not support these features, the error is ignored and parsing goes
			// ahead with its defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(ParserConfigurationException e){
		}
		try {
			builder = factory.newDocumentBuilder();
			doc = builder.parse(is);
		}
		catch(Exception e){
			return false;
		}

		Element root = doc.getDocumentElement();
		if( root.getTagName().compareTo("update")!=0){
			return false;
		}
		{
			NodeList nodelist = root.getElementsByTagName("version");
			if( nodelist.getLength()==0 )
				return false;
			element = (Element)nodelist.item(0);
			nodelist = root.getElementsByTagName("file");
			if( nodelist.getLength()==0 ){
				return false;
			}
			Element file = (Element)nodelist.item(0);
			String versionCode = element.getAttribute("value").trim();
			try {
				info.versionCode = Integer.parseInt(versionCode, 10);
			} catch (NumberFormatException e) {
			}
			info.versionFile = file.getAttribute("value");
		}
		return true;
	}
	
	/**
	 * Sends a show command carrying the message, or a hide command with no para1; a JSON error
	 * leaves the object partly filled, and it is still sent.
	 */
	protected void showWaitDialog(boolean bEnable,String message){
		JSONObject jsonData = new JSONObject();	
		try {
			if(bEnable){
				jsonData.put("cmd", EventMessageCmd.myVM_SHOW_WAITING_BOX);
				jsonData.put("para1", message);
			}
			else
				jsonData.put("cmd", EventMessageCmd.myVM_HIDE_WAITING_BOX);
		}
		catch (JSONException e) {
		}
		Common.sendJavascript(jsonData);
	}

	/**
	 * The context is used for preferences, the package manager, dialogs and every startActivity
	 * call in this class.
	 */
	public BaseUpdateManager(Context context){
		mContext = context;
	}
}
