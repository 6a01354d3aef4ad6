/*
 * Runs the game client's HTTP calls to its account, server-list, notice, version, report and order
 * endpoints, plus one file download, each on a new background thread, and reports results to the
 * Handler given at construction. Most send methods build a parameter list, issue one request
 * through a new Apache HttpClient with 15-second connect and read timeouts, and post a Message
 * whose what is the request's type code, arg1 the HTTP status, arg2 1, and obj either the body
 * text on 200 or the string "error". When a request throws, they post GetMsgError with the
 * request's code boxed as obj, so the handler can tell which call failed. The only state shared
 * between calls is the handler and the last started thread. Calls may overlap, and replies can
 * arrive in any order.
 */
package com.bririlin.xiusan;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.rt.pay.xxsg.GamePayConfig;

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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpMsgHandler
{
	//消息类型码定义
	public static final int GetMsgError = 0;
	/**
	 * Request type codes. They are used as Message.what for 200 and non-200 replies, and as the
	 * Integer obj of a GetMsgError message when the request throws.
	 */
	public static final int GetServerList = 1;
	public static final int Register = 2;
	public static final int Login = 3;
	public static final int GetNotice = 4;
	public static final int GetVersion = 5;
	public static final int GetGameVersion = 6;
	public static final int GetUserPlayList = 7;
	
	/**
	 * Download codes. DownProgress carries bytes written so far in arg1 and the reported content
	 * length in arg2. DownComplete carries the download URL as obj.
	 */
	public static final int DownProgress = 10;
	public static final int DownComplete = 11;

	public static final int UnzipResBegin = 20;
	public static final int UnzipResProgress = 21;
	public static final int UnzipResEnd = 22;
	
	public static final int GetAppReport = 30;//上报APP
	public static final int ThirdLogin = 31;//第三方登录
	public static final int GetOrderId = 32;
	public static final int GetServerList2 = 110;

	/**
	 * Each send call replaces this field, so it refers only to the most recently started worker;
	 * earlier workers keep running without a reference.
	 */
	Thread newThread;
	/**
	 * Receives every reply. Messages are delivered on the thread that owns this Handler's Looper,
	 * not on the worker that sent them.
	 */
	Handler mHandler = null;
	public HttpMsgHandler(Handler handler)
	{
		mHandler = handler;
	}
	
	/**
	 * Sends the five registration fields as a URL-encoded form body over HTTPS; the confirmation
	 * password is sent under the key urepass. The reply's what is Register.
	 */
	public void sendRegisterMsg(final String strUsername, final String strPassword
			, final String strConfirmPw, final String strType, final String strTempUser)
	{
		newThread = new Thread(new Runnable() {
			public void run()
			{
				List <BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("username", strUsername));
				params.add(new BasicNameValuePair("password", strPassword));
				params.add(new BasicNameValuePair("urepass", strConfirmPw));
				params.add(new BasicNameValuePair("type", strType));
				params.add(new BasicNameValuePair("tempuser", strTempUser));
				// Produces form encoding joined with &, so for example type=1 and username "a b"
				// become type=1&username=a+b.
				String param = URLEncodedUtils.format(params, "UTF-8");
				 
				String baseUrl = "https://uc.gamesite.example/uc/hreg";
				 
				try
				{
					HttpPost httpRequest = new HttpPost(baseUrl);
					// The body is already URL-encoded, so it is plain ASCII and the entity's
					// default charset does not change its bytes.
					StringEntity entity = new StringEntity(param);
					entity.setContentType("application/x-www-form-urlencoded");
					httpRequest.setEntity(entity);
    				HttpClient httpclient = new DefaultHttpClient();
    				httpclient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);//连接超时时间
					httpclient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 15000);//设置响应超时时间
					
					// Blocks this worker until a response arrives; a connect or read timeout
					// surfaces as an IOException, which is caught below.
					HttpResponse httpResponse= httpclient.execute(httpRequest);
					int nStatusCode = httpResponse.getStatusLine().getStatusCode();
					if (nStatusCode == HttpStatus.SC_OK)
					{
						// Reading the entity consumes the body. UTF-8 applies only when the
						// response declares no charset of its own.
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						if(mHandler != null)
						{
							mHandler.obtainMessage(Register, nStatusCode, 1, strResult).sendToTarget();
						}
					}
					else
					{
						if(mHandler != null)
						{
							mHandler.obtainMessage(Register, nStatusCode, 1, "error").sendToTarget();
						}
					}
				}
				catch (ClientProtocolException e)  
				{
					// The two-argument obtainMessage puts the request code in obj and leaves arg1
					// and arg2 at 0, which separates this from a non-200 reply.
					mHandler.obtainMessage(GetMsgError, Register).sendToTarget();
				}  
				catch (IOException e)
				{
					mHandler.obtainMessage(GetMsgError, Register).sendToTarget();
				}
			}
		});
		newThread.start();
	}
	
	/**
	 * Uses the same POST flow as registration, sending type, username and password to the login
	 * endpoint. The reply's what is Login.
	 */
	public void sendLoginMsg(final String strType, final String strUsername, final String strPassword)
	{
		newThread = new Thread(new Runnable() {
			public void run()
			{

				List <BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("type", strType));
				params.add(new BasicNameValuePair("username", strUsername));
				params.add(new BasicNameValuePair("password", strPassword));
				String param = URLEncodedUtils.format(params, "UTF-8");
				 
				String baseUrl = "https://uc.gamesite.example/uc/hlogin";
				try
				{			
					HttpPost httpRequest = new HttpPost(baseUrl);
					StringEntity entity = new StringEntity(param);
					entity.setContentType("application/x-www-form-urlencoded");
					httpRequest.setEntity(entity);
    				HttpClient httpclient = new DefaultHttpClient();
    				httpclient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);//连接超时时间
					httpclient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 15000);//设置响应超时时间
					HttpResponse httpResponse= httpclient.execute(httpRequest);
					int nStatusCode = httpResponse.getStatusLine().getStatusCode();
					if (nStatusCode == HttpStatus.SC_OK)
					{
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						if(mHandler != null)
						{
							mHandler.obtainMessage(Login, nStatusCode, 1, strResult).sendToTarget();
						}
					}
					else
					{
						if(mHandler != null)
						{
							mHandler.obtainMessage(Login, nStatusCode, 1, "error").sendToTarget();
						}
					}
				}
				catch (ClientProtocolException e)  
				{
					mHandler.obtainMessage(GetMsgError, Login).sendToTarget();
				}  
				catch (IOException e)
				{
					mHandler.obtainMessage(GetMsgError, Login).sendToTarget();
				}
			}
		});
		newThread.start();
	}
	/**
	 * Sends the caller's list unchanged as a GET query string. The list is read later on the
	 * worker thread, so the caller should not modify it after this call.
	 */
	public void sendThirdLoginCheckMsg(final List <BasicNameValuePair> params)
	{
		newThread = new Thread(new Runnable() {
			public void run()
			{	
				String param = URLEncodedUtils.format(params, "UTF-8");
				 
				// An empty list yields a URL that ends in a bare "?".
				String baseUrl = "http://uc.gamesite.example/uc/hsdk" + "?" + param;
				try
				{			
					HttpGet httpRequest = new HttpGet(baseUrl);
    				HttpClient httpclient = new DefaultHttpClient();
    				httpclient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);//连接超时时间
					httpclient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 15000);//设置响应超时时间
					HttpResponse httpResponse= httpclient.execute(httpRequest);
					int nStatusCode = httpResponse.getStatusLine().getStatusCode();
					if (nStatusCode == HttpStatus.SC_OK)
					{
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						if(mHandler != null)
						{
							mHandler.obtainMessage(ThirdLogin, nStatusCode, 1, strResult).sendToTarget();
						}
					}
					else
					{
						if(mHandler != null)
						{
							mHandler.obtainMessage(ThirdLogin, nStatusCode, 1, "error").sendToTarget();
						}
					}
				}
				catch (ClientProtocolException e)  
				{
					mHandler.obtainMessage(GetMsgError, ThirdLogin).sendToTarget();
				}  
				catch (IOException e)
				{
					mHandler.obtainMessage(GetMsgError, ThirdLogin).sendToTarget();
				}
			}
		});
		newThread.start();
	}
	/**
	 * Requests the server list for this user, channel and game. GameConfig.ChannelNo and
	 * GamePayConfig.m_strGameCode are read when the worker runs, not when this method is called.
	 */
	public void sendGetServerListMsg(final String strType, final String strUsername)
	{
		newThread = new Thread(new Runnable() {
			public void run()
			{
				List <BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("type", strType));
				params.add(new BasicNameValuePair("username", strUsername));
				params.add(new BasicNameValuePair("cc", GameConfig.ChannelNo));
				params.add(new BasicNameValuePair("device_type", "android"));
				params.add(new BasicNameValuePair("game", GamePayConfig.m_strGameCode));
				String param = URLEncodedUtils.format(params, "UTF-8");
				String baseUrl = "http://www.gamesite.example/warzone/server";
				try
				{
					HttpGet httpRequest = new HttpGet(baseUrl+"?"+param);
    				HttpClient httpclient = new DefaultHttpClient();
    				httpclient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);//连接超时时间
					httpclient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 15000);//设置响应超时时间
					
					HttpResponse httpResponse= httpclient.execute(httpRequest);
					int nStatusCode = httpResponse.getStatusLine().getStatusCode();
					if (nStatusCode == HttpStatus.SC_OK)
					{
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						if(mHandler != null)
						{
							mHandler.obtainMessage(GetServerList, nStatusCode, 1, strResult).sendToTarget();
						}
					}
					else
					{
						if(mHandler != null)
						{
							mHandler.obtainMessage(GetServerList, nStatusCode, 1, "error").sendToTarget();
						}
					}
				}
				catch (ClientProtocolException e)  
				{
					mHandler.obtainMessage(GetMsgError, GetServerList).sendToTarget();
				}  
				catch (IOException e)
				{
					mHandler.obtainMessage(GetMsgError, GetServerList).sendToTarget();
				}
			}
		});
		newThread.start();
	}
	/**
	 * Reports the user's last chosen server, read from LoginActivity.self on the worker thread.
	 * Only transport failures reach the handler, as GetMsgError with GetUserPlayList.
	 */
	public void sendGetUserPlayListMsg(final String strType, final String strUsername)
	{
		newThread = new Thread(new Runnable() {
			public void run()
			{
				Map<String,String> map = LoginActivity.self.getLastServer();
				List <BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("user_code", strUsername));
				// With no saved server, only user_code is sent.
				if(map!=null)
				{
					params.add(new BasicNameValuePair("wz_id", map.get("wz_id")));
					params.add(new BasicNameValuePair("serverurl", map.get("serverurl")));
				}
				String param = URLEncodedUtils.format(params, "UTF-8");
				String baseUrl = "http://www.gamesite.example/warzone/userplay";
				try
				{
					HttpGet httpRequest = new HttpGet(baseUrl+"?"+param);
    				HttpClient httpclient = new DefaultHttpClient();
    				httpclient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);//连接超时时间
					httpclient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 15000);//设置响应超时时间
					
					HttpResponse httpResponse= httpclient.execute(httpRequest);
					httpResponse.getStatusLine().getStatusCode();
				}
				catch (ClientProtocolException e)  
				{
					mHandler.obtainMessage(GetMsgError, GetUserPlayList).sendToTarget();
				}  
				catch (IOException e)
				{
					mHandler.obtainMessage(GetMsgError, GetUserPlayList).sendToTarget();
				}
			}
		});
		newThread.start();
	}

	public void sendGetNoticeMsg()
	{
		newThread = new Thread(new Runnable() {
			public void run()
			{
				// The query is built by string concatenation, so the channel and game code appear
				// exactly as stored, without URL encoding. The game code is sent under the key
				// type here, not game as in the server-list call.
				String baseUrl = "http://www.gamesite.example/warzone/notice?cc="
						+GameConfig.ChannelNo+"&device_type=android&type="+GamePayConfig.m_strGameCode;
				try
				{
					HttpGet httpRequest = new HttpGet(baseUrl);
    				HttpClient httpclient = new DefaultHttpClient();
    				httpclient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);//连接超时时间
					httpclient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 15000);//设置响应超时时间
					
					HttpResponse httpResponse= httpclient.execute(httpRequest);
					int nStatusCode = httpResponse.getStatusLine().getStatusCode();
					if (nStatusCode == HttpStatus.SC_OK)
					{
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						if(mHandler != null)
						{
							mHandler.obtainMessage(GetNotice, nStatusCode, 1, strResult).sendToTarget();
						}
					}
					else
					{
						if(mHandler != null)
						{
							mHandler.obtainMessage(GetNotice, nStatusCode, 1, "error").sendToTarget();
						}
					}
				}
				catch (ClientProtocolException e)  
				{
					mHandler.obtainMessage(GetMsgError, GetNotice).sendToTarget();
				}  
				catch (IOException e)
				{
					mHandler.obtainMessage(GetMsgError, GetNotice).sendToTarget();
				}
			}
		});
		newThread.start();
	}

	/**
	 * Queries the version for a type and channel code; the reply's what is GetVersion.
	 */
	public void sendGetVersionMsg(final String strType, final String strChannelCode)
	{
		newThread = new Thread(new Runnable() {
			public void run()
			{
				List <BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("type", strType));
				params.add(new BasicNameValuePair("channel_code", strChannelCode));
				String param = URLEncodedUtils.format(params, "UTF-8");
				
				String baseUrl = "http://www.gamesite.example/warzone/version";
				try
				{
					HttpGet httpRequest = new HttpGet(baseUrl+"?"+param);
    				HttpClient httpclient = new DefaultHttpClient();
    				httpclient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);//连接超时时间
					httpclient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 15000);//设置响应超时时间
					
					HttpResponse httpResponse= httpclient.execute(httpRequest);
					int nStatusCode = httpResponse.getStatusLine().getStatusCode();
					if (nStatusCode == HttpStatus.SC_OK)
					{
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						if(mHandler != null)
						{
							mHandler.obtainMessage(GetVersion, nStatusCode, 1, strResult).sendToTarget();
						}
					}
					else
					{
						if(mHandler != null)
						{
							mHandler.obtainMessage(GetVersion, nStatusCode, 1, "error").sendToTarget();
						}
					}
				}
				catch (ClientProtocolException e)  
				{
					mHandler.obtainMessage(GetMsgError, GetVersion).sendToTarget();
				}  
				catch (IOException e)
				{
					mHandler.obtainMessage(GetMsgError, GetVersion).sendToTarget();
				}
			}
		});
		
		newThread.start();
	}
	
	/**
	 * Streams downloadUrl into saveFile on a worker thread, posting throttled DownProgress
	 * messages and then DownComplete. Any failure posts GetMsgError with DownComplete as obj.
	 */
	public void downloadUpdateFile(final String downloadUrl, final File saveFile)
	{
		newThread = new Thread(new Runnable(){
			@Override
			public void run()
			{
				// downloadCount counts bytes since the last progress post, totalSize counts all
				// bytes written, and updateTotalSize holds the Content-Length value, which is -1
				// when the server omits it.
				int downloadCount = 0;
				int currentSize = 0;
				long totalSize = 0;
				int updateTotalSize = 0;
				HttpURLConnection httpConnection = null;
				InputStream is = null;
				FileOutputStream fos = null;
				
				try
				{
					URL url = new URL(downloadUrl);
					httpConnection = (HttpURLConnection)url.openConnection();
					httpConnection.setRequestProperty("User-Agent", "Android HttpClient");
					
					if(currentSize > 0)
					{
						httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
					}
					// The timeouts are set before getContentLength, which opens the connection, so
					// they apply to this request.
					httpConnection.setConnectTimeout(10000);
					httpConnection.setReadTimeout(20000);
					updateTotalSize = httpConnection.getContentLength();
					// A 404 is turned into an exception so it takes the same GetMsgError path as
					// network errors. Other error statuses make getInputStream throw an
					// IOException.
					if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
					{
						throw new Exception("fail!");
					}
					is = httpConnection.getInputStream();
					// Opening with append set to false truncates any existing file, so each
					// download starts from an empty file.
					fos = new FileOutputStream(saveFile, false);
					byte[] buffer = new byte[32768];
					int readsize = 0;
					// read returns -1 at end of stream; the > 0 test also stops the loop on a
					// zero-byte read.
					while ((readsize = is.read(buffer)) > 0)
					{
						fos.write(buffer, 0, readsize);
						totalSize += readsize;
						downloadCount += readsize;
						
						if(mHandler != null)
						{
							//为了防止频繁的通知导致应用吃紧，每当超过64K时才通知
							if(downloadCount > 65536)
							{
								// If every read fills the 32768-byte buffer, the counts 32768 and
								// 65536 do not exceed the limit but 98304 does. Progress is
								// therefore posted about every third read, and the counter then
								// restarts at 0.
								mHandler.obtainMessage(DownProgress, (int)totalSize, updateTotalSize, 0).sendToTarget();
								downloadCount = 0;
							}
							//已下载量等于总大小时，表示下载完成
							else if(totalSize == updateTotalSize)
							{
								// This post fires only when Content-Length was known and matches
								// the total exactly; with -1 it never fires. If the last read also
								// crossed the 64 KB limit, the branch above has already posted.
								mHandler.obtainMessage(DownProgress, (int)totalSize, updateTotalSize, 0).sendToTarget();
							}
						}
						//发送线程睡眠，减少CPU耗费
						Thread.sleep(5, 0);
					}
					if(mHandler != null)
					{
						// Posted after the loop but before the streams are closed below. obj is
						// the URL, so the handler can match it to the request.
						mHandler.obtainMessage(DownComplete, downloadUrl).sendToTarget();
					}
					fos.close();
					is.close();
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
					mHandler.obtainMessage(GetMsgError, DownComplete).sendToTarget();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					mHandler.obtainMessage(GetMsgError, DownComplete).sendToTarget();
				}
				catch (Exception e)
				{
					// Catches the thrown 404 exception and an InterruptedException from the sleep
					// in the loop.
					e.printStackTrace();
					mHandler.obtainMessage(GetMsgError, DownComplete).sendToTarget();
				}
				finally
				{
					// Runs on every path and releases both streams and the connection. On success
					// the streams were already closed above.
					try
					{
						if (fos != null)
						{
							fos.close();
						}
						if (is != null)
						{
							is.close();
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					if (httpConnection != null)
					{
						httpConnection.disconnect();
					}
				}
				
			}		
		});
		newThread.start();
	}
	
	/**
	 * Fetches the game update descriptor from GameConfig.GameGameUpdateUrl and replies with
	 * GetGameVersion.
	 */
	public void sendGetGameVersionMsg()
	{
		newThread = new Thread(new Runnable() {

			@Override
			public void run()
			{
				// 为了后台始终认为是新的请求，加入系统时间避免cache
				String baseUrl = GameConfig.GameGameUpdateUrl+"?version="+System.currentTimeMillis();
				try
				{
					HttpGet httpRequest = new HttpGet(baseUrl);
    				HttpClient httpclient = new DefaultHttpClient();
    				httpclient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);//连接超时时间
					httpclient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 15000);//设置响应超时时间
					
					HttpResponse httpResponse= httpclient.execute(httpRequest);
					int nStatusCode = httpResponse.getStatusLine().getStatusCode();
					if (nStatusCode == HttpStatus.SC_OK)
					{
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						if(mHandler != null)
						{
							mHandler.obtainMessage(GetGameVersion, nStatusCode, 1, strResult).sendToTarget();
						}
					}
					else
					{
						if(mHandler != null)
						{
							mHandler.obtainMessage(GetGameVersion, nStatusCode, 1, "error").sendToTarget();
						}
					}
				}
				catch (ClientProtocolException e)  
				{
					mHandler.obtainMessage(GetMsgError, GetGameVersion).sendToTarget();
				}  
				catch (IOException e)
				{
					mHandler.obtainMessage(GetMsgError, GetGameVersion).sendToTarget();
				}
			}
		});
		newThread.start();
	}
	/**
	 * Runs on the caller's thread and needs LoginActivity.self to be set. Returns the Wi-Fi MAC in
	 * upper case with its colons kept, for example 0a:1b:2c:3d:4e:5f becomes 0A:1B:2C:3D:4E:5F.
	 * When no MAC is reported it returns a fixed constant.
	 */
	public String getLocalMacAddress()
	{
		WifiManager wifi = (WifiManager) LoginActivity.self.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String str = info.getMacAddress();
		//mac地址一律为大写
		if (str != null&&str.length()>0)
		{
			str = str.toUpperCase();
		}
		else
		{
			str="AB:CD:EF:00:11:22";
		}
		return str;
	}
    /**
     * Returns the telephony device ID, or a fixed constant when it is null or empty, so the result
     * is never empty.
     */
    public String getImei()
    {
        String strImei = ((TelephonyManager) LoginActivity.self
            .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        if(strImei==null||strImei.length()<=0)
        {
        	strImei = "123456789012345";
        }

        return strImei;
    }
    /**
     * Chooses the user code in priority order: the logged-in account, then the MAC, then the
     * device ID. Since getImei never returns an empty string, the result is non-empty whenever
     * mAccount is non-null.
     */
    private String getUserCode()
    {
    	//user_code:通行证ID。如果登录成功，用通行证ID，否则用MAC（去除分隔符）
		String str = GameData.mConfig.mAccount;
		if(str.length()==0) //如果没有登录，则用MAC
		{
			WifiManager wifi = (WifiManager) LoginActivity.self.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String strMac = info.getMacAddress();
			if (strMac != null&&strMac.length()>0)
			{
				str = strMac.toUpperCase();
				// Unlike getLocalMacAddress, this removes the separators, so 0a:1b:2c:3d:4e:5f
				// becomes 0A1B2C3D4E5F.
				str = str.replace(":", "");
			}
		}
		// Reached only when there is no account and no MAC.
		if(str.length()==0) //如果没有登录，也没有MAC，则用OUID
		{
			str = getImei();
		}
		return str;
    }
	/**
	 * Reports app activation with the channel, the MAC with colons, the device ID, the user code
	 * and fixed product and platform values. The MAC and device lookups run on the worker thread.
	 */
	public void sendAppReportMsg()
	{
		newThread = new Thread(new Runnable() {
			public void run()
			{
				List <BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("cc", GameConfig.ChannelNo));
				params.add(new BasicNameValuePair("mac", getLocalMacAddress()));
				// One device ID value is sent as ouid, idfa and device.
				String strOuid = getImei();
				params.add(new BasicNameValuePair("ouid", strOuid));
				params.add(new BasicNameValuePair("idfa", strOuid));
				params.add(new BasicNameValuePair("user_code", getUserCode()));
				params.add(new BasicNameValuePair("device", strOuid));
				params.add(new BasicNameValuePair("product", "slamdunk"));
				params.add(new BasicNameValuePair("device_type", "android"));
				String param = URLEncodedUtils.format(params, "UTF-8");
				
				String baseUrl = "http://www.gamesite.example/st/appactive";
				try
				{
					HttpGet httpRequest = new HttpGet(baseUrl+"?"+param);
    				HttpClient httpclient = new DefaultHttpClient();
    				httpclient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);//连接超时时间
					httpclient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 15000);//设置响应超时时间
					
					HttpResponse httpResponse= httpclient.execute(httpRequest);
					int nStatusCode = httpResponse.getStatusLine().getStatusCode();
					if (nStatusCode == HttpStatus.SC_OK)
					{
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						if(mHandler != null)
						{
							mHandler.obtainMessage(GetAppReport, nStatusCode, 1, strResult).sendToTarget();
						}
					}
					else
					{
						if(mHandler != null)
						{
							mHandler.obtainMessage(GetAppReport, nStatusCode, 1, "error").sendToTarget();
						}
					}
				}
				catch (ClientProtocolException e)  
				{
					mHandler.obtainMessage(GetMsgError, GetAppReport).sendToTarget();
				}  
				catch (IOException e)
				{
					mHandler.obtainMessage(GetMsgError, GetAppReport).sendToTarget();
				}
			}
		});
		newThread.start();
	}
	/**
	 * Requests an order ID for a purchase, tagging it with the user, server, role and game code.
	 * The reply's what is GetOrderId.
	 */
	public void sendGetOrderIdMsg(final String strType, final String strGameOid, final int nMoney)
	{
		newThread = new Thread(new Runnable() {
			public void run()
			{
				List <BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("type", strType));
				// Uses getUserCode's fallback chain, so without an account the order is tagged
				// with a MAC or device ID.
				params.add(new BasicNameValuePair("user_code", getUserCode()));
				params.add(new BasicNameValuePair("wz_id", GameData.mConfig.mWz_id));
				params.add(new BasicNameValuePair("game_oid", strGameOid));
				params.add(new BasicNameValuePair("game_code", GamePayConfig.m_strGameCode));
				params.add(new BasicNameValuePair("rolename", GamePayConfig.m_strRolename));
				// The amount is sent as its plain decimal string, for example 600 becomes "600",
				// with no unit conversion.
				params.add(new BasicNameValuePair("money", ""+nMoney));
				String param = URLEncodedUtils.format(params, "UTF-8");
				 
				String baseUrl = "http://www.gamesite.example/apk/callback";
				try
				{
					HttpGet httpRequest = new HttpGet(baseUrl+"?"+param);
    				HttpClient httpclient = new DefaultHttpClient();
    				httpclient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);//连接超时时间
					httpclient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 15000);//设置响应超时时间
					
					HttpResponse httpResponse= httpclient.execute(httpRequest);
					int nStatusCode = httpResponse.getStatusLine().getStatusCode();
					if (nStatusCode == HttpStatus.SC_OK)
					{
						String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						if(mHandler != null)
						{
							mHandler.obtainMessage(GetOrderId, nStatusCode, 1, strResult).sendToTarget();
						}
					}
					else
					{
						if(mHandler != null)
						{
							mHandler.obtainMessage(GetOrderId, nStatusCode, 1, "error").sendToTarget();
						}
					}
				}
				catch (ClientProtocolException e)  
				{
					mHandler.obtainMessage(GetMsgError, GetOrderId).sendToTarget();
				}  
				catch (IOException e)
				{
					mHandler.obtainMessage(GetMsgError, GetOrderId).sendToTarget();
				}
			}
		});
		newThread.start();
	}
}
