/*
 * Queues, tracks and reports package downloads for a DolVMBridge-driven VM, and fetches package
 * lists and change notes over HTTP. A singleton holds static settings from initialize, a
 * four-thread pool fed by a blocking work queue, and a queue of reusable PackageTask objects.
 * startDownload builds a task, checkDownload rejects duplicates, and the pool runs the task's HTTP
 * runnable. States come back through handleState to a main-looper Handler, which sends JSON events
 * to JavaScript and, on completion, hands the file to the bridge. Packages are keyed by a long
 * TLID packing vehicle id, language and type, plus a long version whose high half is the VM
 * version.
 */
package com.lannotor.vehicleupdate;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lannotor.BaseTools;
import com.lannotor.Common;
import com.lannotor.EventMessageCmd;
import com.lannotor.dol.DolVMBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mobi.dzs.android.util.CHexConver;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager
{
    /**
     * The pool's core and maximum sizes are both this value, so at most four downloads run at once
     * and the rest wait in mDownloadWorkQueue.
     */
    private static int NUMBER_OF_THREADS = 4;
	public static DolVMBridge mBridge;
	/**
	 * These static settings are filled only by initialize, and the URL builders and temp-file
	 * paths read them, so initialize must run before any download or list request.
	 */
	private static String m_strRemoteHost;
	private static String m_strFolder;
	private static String m_strMcode;
	private static int m_nVMver;
	private static DownloadManager sInstance = new DownloadManager();
	
	/**
	 * The pool uses this queue as its backlog, so cancelAll, removeDownload and checkDownload can
	 * snapshot it to find tasks that have not started yet.
	 */
	private final BlockingQueue<Runnable> mDownloadWorkQueue =
	        new LinkedBlockingQueue<Runnable>();
	
	/**
	 * Recycled PackageTask objects wait here; startDownload polls one before creating a new one,
	 * and recycleTask puts finished ones back.
	 */
	private final Queue<PackageTask> mPackageTaskWorkQueue =
	        new LinkedBlockingQueue<PackageTask>();
	
	private final MyThreadPool mDownloadThreadPool;
    
    private DownloadManager()
    {
    	mDownloadThreadPool = new MyThreadPool(
    	        NUMBER_OF_THREADS,
    	        NUMBER_OF_THREADS,
    	        60,
    	        TimeUnit.SECONDS,
    	        mDownloadWorkQueue);
    	
    	// The Handler is bound to the main looper, so handleMessage runs on the main thread
    	// whatever thread called handleState.
    	mHandler = new Handler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message inputMessage) {
				int status = inputMessage.what;
				PackageTask task = (PackageTask) inputMessage.obj;
				// The TLID is read before the switch; the Vid, Lang and Type fields below are
				// sliced from this local value.
				long tlid = task.getTLID();
				
				try {
					JSONObject jMsg = new JSONObject();
					switch (inputMessage.what) {
					case Constants.ST_DOWNLOAD_NONE:
						break;
					case Constants.ST_DOWNLOAD_INPROGRESS:
						jMsg.put("Pos", task.getPosition());
						jMsg.put("Time", task.getRemainTime());
						break;
					case Constants.ST_DOWNLOAD_FAIL:
						jMsg.put("Fail", task.getFailType());
						recycleTask(task);
						break;
					case Constants.ST_DOWNLOAD_COMPLETE:
						String file = processDownloadFileCmd(task, Constants.DM_DOWNLOAD_COMPLETE);
						// An empty string from the bridge means the completed file was not
						// accepted, so the failure type is reported alongside the complete status.
						if (file.isEmpty())
						{
							jMsg.put("Fail", task.getFailType());
						}
						recycleTask(task);
						break;
					default:
						// Unknown message codes go to the default Handler and return early, so no
						// JavaScript event is sent for them.
						super.handleMessage(inputMessage);
						return;
					}
					
					jMsg.put("cmd", EventMessageCmd.myVM_PACKAGE_DOWNLOAD);
					jMsg.put("Status", status);
					jMsg.put("Vid", (int) tlid);
					// Casting to short keeps 16 bits: bits 32–47 give the language and bits 48–63
					// give the type.
					jMsg.put("Lang", (short)(tlid >> 32));
					jMsg.put("Type", (short)(tlid >> 48));
					jMsg.put("Ver", task.getVer());
					
					Common.sendJavascript(jMsg);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		};

    }
    
    public static DownloadManager getInstance()
    {
    	return sInstance;
    }
    
    public void initialize(DolVMBridge bridge, String strMCode, String strRemoteHost, String strFolder, int nVMVer)
    {
    	mBridge = bridge;
    	m_strRemoteHost = strRemoteHost;
    	m_strFolder = strFolder;
    	m_strMcode = strMCode;
    	m_nVMver = nVMVer;
    	// Passing true also clears the folder's contents through BaseTools.DeleteRecursive after
    	// making sure it exists.
    	resetTempFolder(true);
    }
    
    public void handleState(PackageTask task, int state)
    {
        switch (state) {
        case Constants.ST_DOWNLOAD_FAIL:
        case Constants.ST_DOWNLOAD_NONE:
        case Constants.ST_DOWNLOAD_COMPLETE:
        case Constants.ST_DOWNLOAD_INPROGRESS:
            // Only these four states are forwarded; any other value is silently dropped. The state
            // becomes the message code and the task rides as the message object.
            mHandler.obtainMessage(state, task)
                    .sendToTarget();
            break;
        }
    }
 
	// 子線程處理程序
	private Handler mHandler;
    
	public void packageCommand(int cmd, int vid, short lang, long ver, int type)
    {
    	// Dispatches a command code to stop, start, fetch change notes or delete; unknown codes
    	// are ignored after logging.
    	Common.DebugLog("DownloadManager", String.format("cmd:%d, vid:%d, lang:%d", cmd, vid, lang));
    	switch(cmd)
    	{
    	case Constants.DM_DOWNLOADCMD_STOP: //stop package
    		stopPackageDownload(vid, lang, ver, type);
    		break;
    	case Constants.DM_DOWNLOADCMD_START: //download package
    		startPackageDownload(vid, lang, ver, type);
    		break;
    	case Constants.DM_DOWNLOADCMD_GETCHANGES: //check changes
    		startChangesDownload(vid, lang, ver, type);
    		break;
    	case Constants.DM_DOWNLOADCMD_DELETE:
    		processDownloadFileCmd(vid, lang, ver, type, Constants.DM_DOWNLOADCMD_DELETE);
    		break;

    	default:
            break;
    	}
    }
	
	public void startPackageDownload(int nVid, short nLang, long nVer, int nType)
	{
		// TLID: type and language in the high 32 bits, vehicle id in the low 32 bits
		long nTLID = nType << 16 | nLang;
		// Example: vid 5, lang 2, type 1 gives 0x10002 shifted up 32 bits, then ORed with 5,
		// giving 0x0001000200000005.
		nTLID = nTLID << 32 | nVid;
		startDownload(nTLID, nVer);
	}
	public void stopPackageDownload(int nVid, short nLang, long nVer, int nType)
	{
		long nTLID = nType << 16 | nLang;
		nTLID = nTLID << 32 | nVid;
		// Only the TLID is used to find the download; the version is passed along but
		// removeDownload does not compare it.
		removeDownload(nTLID, nVer);
	}
	public void startChangesDownload(int vid, short lang, long ver, int type)
	{
		getChanges(vid, lang, ver);
	}
	
	public void stopAllDownload(boolean stopAll)
	{
		cancelAll();
		// Queued tasks are cancelled first, and then the pool itself is shut down.
		mDownloadThreadPool.shutdownNow();
	}
	
	public void getPackageListFromServer(boolean containTesting)
	{
		String strUrl = getPkgListUrl();
		String strTestingUrl = getTestingPkgListUrl();
		
		// The release URL goes first and the testing URL second; DownloadPackageListFromURL reads
		// them by these indexes.
		new DownloadPackageListFromURL().execute(strUrl, strTestingUrl);
	}
	
	private static void resetTempFolder(boolean bDelete)
    {
    	File filefolder = new File(m_strFolder);
    	// A plain file at the folder path is deleted so a directory can be created in its place;
    	// count starts at 1 and stops after 4, giving three delete attempts at most.
    	if (filefolder.exists() && !filefolder.isDirectory()) 
    	{
    	    int count = 1;
    	    while (!filefolder.delete()) 
    	    {
    	        if (++count > 3) break;
    	    }
    	}
    			    	
    	if (!filefolder.exists()) 
    	{
    	    int count = 1;
    	    // Directory creation is likewise tried at most three times before giving up.
    	    while (!filefolder.mkdirs()) 
    	    {
    	        if (++count > 3) break;
    	    }
    	}
    		
    	if (filefolder.exists())
    	{
    		// The false argument applies read, write and execute to every user, not just the
    		// owner.
    		filefolder.setReadable(true, false);
    		filefolder.setWritable(true, false);
    		filefolder.setExecutable(true, false);
    	}
    	else
    	{
    		// If the folder still does not exist, the method logs and stops without trying to
    		// clear it.
    		Log.e("VUVM", "Problem creating folder");
    		return;
    	}
    	
    	if(bDelete)
    	{
    		try {
				BaseTools.DeleteRecursive(filefolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
	
	protected static String getPHPMD5(String filename) throws NoSuchAlgorithmException, IOException 
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The digest is updated as bytes pass through the stream, so reading to end of file in 8
		// KB chunks is enough to hash the whole file.
		try (DigestInputStream dis = new DigestInputStream(new FileInputStream(
				filename), md5)) {
			byte[] buf = new byte[8192];
			while (dis.read(buf) != -1)
				;
		}
		byte[] result = md5.digest();
		// The 16-byte MD5 result is turned into a hex string by CHexConver.
		return CHexConver.bytesToHex(result, result.length);
	}

	public static boolean compareMD5WithServer(String localFile,
			String md5FileRemote) {
		// md5FileRemote is a local path to a file that holds the expected hash as text.
		File md5File = new File(md5FileRemote);
		BufferedReader br1;
		try {
			br1 = new BufferedReader(new InputStreamReader(
					new FileInputStream(md5File)));
			StringBuilder sb = new StringBuilder();
			String s;
			// Lines are joined with no separator, so a hash followed by a trailing newline still
			// compares cleanly.
			while ((s = br1.readLine()) != null) {
				sb.append(s);
			}
			br1.close();
			String fileHash = "";
			try {
				fileHash = sb.toString();
				String md5LocalFileStr = "";
				md5LocalFileStr = getPHPMD5(localFile);
				// An empty hash file never matches; the comparison ignores case, so uppercase and
				// lowercase hex are treated alike.
				if (!fileHash.isEmpty()
						&& fileHash.equalsIgnoreCase(md5LocalFileStr)) {
					return true;
				}
			} catch (IOException io) {
				return false;
			} catch (NoSuchAlgorithmException e) {
				return false;
			}
		} catch (FileNotFoundException e1) {
			// Any missing file, read error or missing MD5 algorithm is treated as a mismatch.
			return false;
		} catch (IOException e) {
			return false;
		}
		return false;
	}
	
	protected String processDownloadFileCmd(PackageTask task, int nCmd)
    {
    	int nVid = 0, nVer = 0, nVmVer = 0;
    	int nType = 0;
    	int nLang = 0;
        String strFile = "";
        // With no bridge the method returns the empty string, which the Handler treats as failure.
        if(mBridge != null)
        {
        	JSONObject jMsg = new JSONObject();
        	try 
        	{
        		jMsg.put("cmd", nCmd);
				long tlid = task.getTLID();
				nVid = (int) tlid;
	    		jMsg.put("vid", nVid);
	    		nLang = (short)(tlid >> 32);
	    		// Masking makes the language unsigned, e.g. a stored 0xFFFF is sent as 65535
	    		// rather than -1.
	    		nLang = nLang & 0x0000FFFF;
	    		jMsg.put("lang", nLang);
	    		// The arithmetic shift keeps the sign of the top 16 bits, so the type is sent as a
	    		// signed value.
	    		nType = (int)(tlid >> 48);
	    		jMsg.put("type", nType);
        		nVer = (int) task.getVer();
	    		jMsg.put("ver", nVer);
        		// The version's high 32 bits are sent as the VM version and its low 32 bits as the
        		// package version.
        		nVmVer = (int)(task.getVer() >> 32);
	    		jMsg.put("vm", nVmVer);
	    		jMsg.put("file", task.getTargetFileName());
			} 
        	catch (JSONException e) 
        	{
        		return strFile;
			}
        	
        	// Bridge calls lock on the singleton, the same lock used by the queue scans, so they
        	// never overlap with cancel, remove or duplicate checks.
        	synchronized(sInstance)
        	{
        		strFile = mBridge.SetStatus2(nCmd, jMsg.toString());
        	}
        }
        
        return strFile;
    }
	
    protected String processDownloadFileCmd(int nVid, short sLang, long lVer, int nType, int nCmd)
    {
        String strFile = "";
        // Unlike the task overload, this one receives the fields directly and sends no file name;
        // the language stays a signed short.
        Common.DebugLog("download", String.format("ProcessDownloadFileCmd vid:%d type:%d ver:%d", nVid, nType, (int) (lVer & 0xFFFFFFFFL)));
        if(mBridge != null)
        {
        	JSONObject jMsg = new JSONObject();
        	try 
        	{
        		jMsg.put("cmd", nCmd);
        		jMsg.put("vid", nVid);
        		jMsg.put("lang", sLang);
        		jMsg.put("type", nType);
        		// The int cast keeps the low 32 bits as the package version, and the shift gives
        		// the high 32 bits as the VM version.
        		jMsg.put("ver", (int) (lVer & 0xFFFFFFFF));
        		jMsg.put("vm", (int) (lVer >> 32));
			} 
        	catch (JSONException e) 
        	{
        		return strFile;
			}
        	
        	synchronized(sInstance)
        	{
        		strFile = mBridge.SetStatus2(nCmd, jMsg.toString());
        	}
        }
        
        return strFile;
    }
    
    public static void cancelAll()
    {
        // The queue is copied to an array first, so the loop works on a fixed snapshot while pool
        // threads keep taking from the live queue.
        FileDownloadRunnable[] tasks = sInstance.mDownloadWorkQueue.toArray(new FileDownloadRunnable[0]);
        PackageTask task = null;
        Thread thread = null;
		int taskQueueLen = tasks.length;
		synchronized (sInstance) {
			for (int taskArrayIndex = 0; taskArrayIndex < taskQueueLen; taskArrayIndex++) {
				task = (PackageTask) tasks[taskArrayIndex].GetTask();
				thread = task.getCurrentThread();

				if (null != thread) {
					thread.interrupt();
				}
				// Removing the task's runnable from the pool stops a queued download from ever
				// starting.
				sInstance.mDownloadThreadPool.remove(task.getHTTPDownloadRunnable());
			}
		}
    }
    
    protected static void removeDownload(long tlid, long ver)
    {
        // Avoids sync errors between threads
        FileDownloadRunnable[] downloadRunnables =sInstance.mDownloadWorkQueue.toArray(new FileDownloadRunnable[0]);
        int nTasks = downloadRunnables.length;
        Thread thread = null;
        PackageTask task = null;
        // Removes the first queued task with the given TLID
        synchronized (sInstance) {
            // Iterates over the array of tasks
            for (int taskArrayIndex = 0; taskArrayIndex < nTasks; taskArrayIndex++) {
                task = (PackageTask) downloadRunnables[taskArrayIndex].GetTask();
                if(task.getTLID() == tlid)
                {
                	thread = task.getCurrentThread();

					if (null != thread) {
						thread.interrupt();
					}
					
					sInstance.mDownloadThreadPool.remove(task.getHTTPDownloadRunnable());
                	break;
                }
            }
        }

        // GetRunningTasks is scanned separately because started runnables are no longer in the
        // work queue.
        List<FileDownloadRunnable> aRunningTasks = (List) sInstance.mDownloadThreadPool.GetRunningTasks();
        
        // Interrupts all running tasks with the given TLID
        synchronized (sInstance) {
            // Iterates over the array of tasks
            for (FileDownloadRunnable dRunnable : aRunningTasks) {
                task = (PackageTask) dRunnable.GetTask();
                if(task.getTLID() == tlid)
                {
                	thread = task.getCurrentThread();

					if (null != thread) {
						thread.interrupt();
					}
                }
            }
        }
    }
    
    protected static boolean checkDownload(long lTLID, long ver)
    {
    	FileDownloadRunnable[] downloadRunnables = null;
    	PackageTask task = null;
    	
        // Avoids sync errors between threads
        downloadRunnables =sInstance.mDownloadWorkQueue.toArray(new FileDownloadRunnable[0]);
        final int nTasks = downloadRunnables.length;
        
        // Looks for a queued task with the same TLID and version
        synchronized (sInstance) {
            // Iterates over the array of tasks
            for (int taskArrayIndex = 0; taskArrayIndex < nTasks; taskArrayIndex++) {
                task = (PackageTask) downloadRunnables[taskArrayIndex].GetTask();
                // Both TLID and version must match, so the same package at a different version is
                // not treated as a duplicate.
                if(task.getTLID() == lTLID && task.getVer() == ver)
                	return true;                	
            }
        }
        
        List<FileDownloadRunnable> aRunningTasks = (List) sInstance.mDownloadThreadPool.GetRunningTasks();        
        // Looks for a running task with the same TLID and version
        synchronized (sInstance) {
            // Iterates over the array of tasks
            for (FileDownloadRunnable dRunnable : aRunningTasks) {
                task = (PackageTask) dRunnable.GetTask();
                if(task.getTLID() == lTLID && task.getVer() == ver)
        			return true;                	
            }
        }
        
        return false;
    }
    
	/**
	 * Builds a 40-character uppercase hex SHA-1 name from the package fields, or returns "" if
	 * hashing fails.
	 */
	public static String generateTmpFile(int nVid, short sLang, long lVer, short nType) 
	{
		MessageDigest algorithm = null;
		try 
		{
			algorithm = MessageDigest.getInstance("SHA-1");
			// Example: vid 12, lang 2, version 5, type 1 hashes the text "0012_20000000501".
			algorithm.update( (String.format("%04d_%x%08x%02d", nVid, sLang, (int) lVer, nType)).getBytes() );
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
		
		byte messageDigest[] = algorithm.digest();
		String strRet = "";
		
		for (int i = 0; i < messageDigest.length; i++) 
		{
			// Each byte is masked to 0–255 and zero-padded to two hex digits, so every byte adds
			// exactly two characters.
			String strTmp = Integer.toHexString(0xFF & messageDigest[i]);
			if (strTmp.length() == 1)
			{
				strRet += "0";
				strRet += strTmp;
			}
			else
				strRet += strTmp;
		}
		return strRet.toUpperCase();
	}
    
	protected static PackageTask startDownload(long lTLID, long ver)
	{
		PackageTask task = null;
		
		int vid = (int) lTLID;
		int vTmp = (int) (lTLID >> 32);
        short type = (short) (vTmp >> 16);
        short lang = (short) (vTmp & 0xFFFF);
        
		// A queued or running task with the same TLID and version makes this call a no-op that
		// returns null.
		if (DownloadManager.checkDownload(lTLID, ver))
		{
			return null;
		}
		
		// Gets a task from the pool of tasks, returning null if the pool is empty
        task = sInstance.mPackageTaskWorkQueue.poll();

        // If the queue was empty, create a new task instead.
        if (null == task) {
            task = new PackageTask();
        }
		
		// The folder string is joined to the name with no separator, so it must end with one.
		// Example: vid 12, lang 2, version 5, type 1 gives "0012_200000005_01.tmp". The URL array
		// is null when no bridge is set.
		task.initializePackageTask(
                vid,
                lang,
                ver,
                getDownloadUrl(vid, ver, lang, type),
    		   	String.format("%s%04d_%x%08x_%02d.tmp", m_strFolder, vid, lang, (int) (ver & 0xFFFFFFFFL), type),
    		   	type);
		
		// Runs the task: adds it to the download thread pool
        sInstance.mDownloadThreadPool.execute(task.getHTTPDownloadRunnable());

        return task;
	}

	// Frees up the task
    void recycleTask(PackageTask task)
    {
        // Frees up memory held by the task.
        task.recycle();
    	//Return task
        mPackageTaskWorkQueue.offer(task);
    }
    
    protected void getChanges(int vid, short lang, long ver)
	{
    	String strUrl = getChangesUrl(vid, ver, lang);
    	
    	new DownloadPackageChangesFromURL(vid, lang, ver).execute(strUrl);
	}
    
	/**
	 * Fetches change notes for one package on a background thread and reports them to JavaScript
	 * on the main thread.
	 */
	class DownloadPackageChangesFromURL extends AsyncTask<String, String, String> {

		protected int m_vid;
		protected int m_lang;
		protected long m_ver;
		private String m_content;
		
		public DownloadPackageChangesFromURL(int vid, short lang, long ver)
		{
			super();
			m_vid = vid;
			m_lang = lang;
			m_ver = ver;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... url) {
			URL strUrl = null;
			HttpURLConnection conn = null;

			try { //Try to connect to the server
				// The content is cleared first, so after any exception onPostExecute sees an empty
				// string rather than null.
				m_content = "";

				strUrl = new URL(url[0]);

				conn = (HttpURLConnection) strUrl.openConnection();
				conn.setRequestMethod("GET");

				InputStream inputStream = null;
				int nResponseCode = conn.getResponseCode(); // To Check for 200
				if (nResponseCode == HttpURLConnection.HTTP_OK) {
					inputStream = conn.getInputStream();
				} else {
					inputStream = conn.getErrorStream();
				}

				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = in.readLine()) != null) {
					sb.append(line);
				}

				// A non-OK response body is read but thrown away, leaving empty content that
				// onPostExecute reports as Status -1.
				m_content = nResponseCode == HttpURLConnection.HTTP_OK ? sb.toString() : "";

				return null;
			} catch (Exception ex) {
				String strLog = String.format("Error: %s", ex.getMessage());
				Log.e("DownloadManager", strLog);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			JSONObject jObj = new JSONObject();
			try 
			{
				jObj.put("cmd", EventMessageCmd.myVM_PACKAGE_DOWNLOAD_CHANGES);
				jObj.put("Vid", m_vid);
				jObj.put("Lang", m_lang);
				jObj.put("Ver", m_ver);
				
				// Empty text or a body starting with "fail" gives Status -1; anything else gives
				// Status 1 with the text in Des.
				if ((m_content.isEmpty() || m_content.startsWith("fail"))) 
				{
					jObj.put("Status", -1);
				}
				else
				{
					jObj.put("Status", 1);
					jObj.put("Des", m_content);
				}

				Common.sendJavascript(jObj);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Downloads the release and testing package lists in order and passes both to the bridge for
	 * parsing.
	 */
	class DownloadPackageListFromURL extends AsyncTask<String, String, String> {

		private String m_content;
		private String m_strTestingContent;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... url) {

			HttpURLConnection conn = null;

			try { //Try to connect to the server
				m_content = "";
				m_strTestingContent = "";
				//0->Release, 1->Testing
				int nOrder[] = {0, 1};
				for(int i=0;i<2;i++)
				{
					//get correct url
					int nUrlIndex = nOrder[i];
					URL strUrl = new URL(url[nUrlIndex]);
					conn = (HttpURLConnection) strUrl.openConnection();
	
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.connect();
					
					int nResponseCode = conn.getResponseCode(); // To Check for 200
					// Any non-OK response ends the whole fetch: a release failure leaves both
					// texts empty, while a testing failure keeps the release text.
					if (nResponseCode != HttpURLConnection.HTTP_OK) {
						conn.disconnect();
						return null;
					}
					
					InputStream inputStream = conn.getInputStream();
					BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
	
					StringBuilder sb = new StringBuilder();
					String line = null;
	
					while ((line = in.readLine()) != null) {
						sb.append(line);
					}
	
					switch(nUrlIndex)
					{
					case 0: //Release
						m_content = sb.toString();
						break;
					case 1: //Testing
						m_strTestingContent = sb.toString();
						break;
					default:
						break;
					}
					conn.disconnect();
				}

				return null;
			} catch (Exception ex) {
				String strLog = String.format("Error: %s", ex.getMessage());
				Log.e("DownloadManager", strLog);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String s) 
		{
			boolean bSuccess = false;
			// Success needs usable release text and a bridge; the testing text may be empty. Every
			// other case sends a Status -1 list event.
			if ((!m_content.isEmpty() && !m_content.startsWith("fail"))) 
			{
				if(mBridge != null)
				{
					mBridge.ParseXMLData(m_content, m_strTestingContent);
					bSuccess = true;
				}
			}
			
			if(!bSuccess)
			{
				JSONObject jObj = new JSONObject();
				try {
					jObj.put("cmd", EventMessageCmd.myVM_PACKAGE_DOWNLOAD_LIST);
					jObj.put("Status", -1);
					Common.sendJavascript(jObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static String getPkgListUrl()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(m_strRemoteHost);
		sb.append(String.format("/vlv2/dn1.php?mcode=%s&vm=%d", m_strMcode, m_nVMver));
		return sb.toString();
	}

	private static String getTestingPkgListUrl()
	{
		return String.format("%s/vlv2/dn1_test_version.php?mcode=%s&vm=%d", m_strRemoteHost, m_strMcode, m_nVMver);
	}

	private static String[] getDownloadUrl(int nVid, long lVer, short sLang, short nType)
	{
		String[] strFirstUrl = null;
		int nVmVer = (int) (lVer >> 32);
		int nVer = (int) lVer;
		if(mBridge != null)
		{
			JSONObject jMsg = new JSONObject();
			try 
			{
				jMsg.put("cmd", Constants.DM_DOWNLOAD_GET_GDATA);
				jMsg.put("vid", nVid);
				jMsg.put("lang", sLang);
				jMsg.put("type", nType);
				jMsg.put("ver", nVer);
				jMsg.put("vm", nVmVer);
	    		
				// The bridge supplies the gdata value that both download URLs carry.
				String strVidUrl = mBridge.SetStatus2(Constants.DM_DOWNLOAD_GET_GDATA, jMsg.toString());
				
				strFirstUrl = new String[2];
				// Two URLs are built from the same gdata: index 0 points at dn2.php with v=2,
				// index 1 at dn3.php.
				strFirstUrl[0] = String.format("%s/vlv2/dn2.php?gdata=%s&v=2", m_strRemoteHost, strVidUrl);
				strFirstUrl[1] = String.format("%s/vlv2/dn3.php?gdata=%s", m_strRemoteHost, strVidUrl);
				
				Common.writeLog(String.format("[vid]%d [gdata]%s", nVid, strVidUrl));
			} 
			catch (JSONException e) 
			{
			}
		}
		
		// Stays null if there is no bridge or the JSON cannot be built.
		return strFirstUrl;
	}

	private static String getChangesUrl(int nVid, long version, short lang)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(m_strRemoteHost);
		// The version is split as in the other builders: the high 32 bits go in vm and the low 32
		// bits in ver.
		sb.append(String.format("/vlv2/changes.php?mid=%s&vid=%d&vm=%d&ver=%d&lang=%d", m_strMcode, nVid, (int) (version >> 32), (int) version, lang));
		return sb.toString();
	}
}
