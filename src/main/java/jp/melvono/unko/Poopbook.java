/*
 * Singleton client for a web service in which every request is an HTTP GET made by appending a
 * path and query to root_uri. callWebAPI returns the body text, or an empty string for any failure
 * or non-200 status. getNewID gets an ID from the server, and Login sends the figure's values and
 * records the session ID and numeric id_. The guardian-info and account-deletion calls then send
 * that session ID, so before a successful Login they send an empty s_id.
 */
package jp.melvono.unko;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.sql.Date;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Poopbook
{
	private static Poopbook poopbook_ = new Poopbook();

	/**
	 * The Unko whose values Login sends and whose PoopbookID cancelAccount clears.
	 */
	Unko unko_ = Unko.getInstance();
	String shit_id_ = "";
	/**
	 * Stays -1 with an empty shit_id_ until Login succeeds; cancelAccount sets both back.
	 */
	public int id_ = -1;

	public static Poopbook getInstance()
	{
		return poopbook_;
	}

	
	static String root_uri = "https://www.poopbook.example/poopbook/poopbook/";
	
	/**
	 * Web APIをコールする
	 * @param api
	 * @return 実行結果
	 */
	private String callWebAPI(String api)
	{
		// タイムアウトの設定
		HttpParams httpParameters = new BasicHttpParams();
		// Connecting and each socket read each time out after 10 seconds.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters,timeoutSocket);
		
		// HTTPクライアントの生成
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		
		// API URIの生成
		StringBuilder uri = new StringBuilder(root_uri + api);

		// API実行
		HttpGet request = new HttpGet(uri.toString());
		String s = "";

		HttpResponse httpResponse;
		
		try
		{
			httpResponse = httpClient.execute(request);
		}
		catch(Exception e)
		{
			httpClient.getConnectionManager().shutdown();
			// Any failure to execute, such as a timeout, returns an empty string after shutting
			// the client down; callers treat "" as failure.
			return s;
		}
		
		int status = httpResponse.getStatusLine().getStatusCode();
		// A non-200 status, or a failure while reading the body, also leaves s empty.
		if (HttpStatus.SC_OK == status)
		{
			try
			{
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				httpResponse.getEntity().writeTo(outputStream);
				s = outputStream.toString();
			}
			catch(Exception e)
			{
			}
		}

		// Closes the connection, also when the body was not read.
		httpClient.getConnectionManager().shutdown();
		return s;
	}

	public String getNewID()
	{
		// 新しいIDを取得する

		String result = "";
		// The random ID counts only if the server's reply contains it; otherwise the result is "".
		String tmp_id = UUID.randomUUID().toString();
		String api_result = callWebAPI("newid/?s_id=" + tmp_id);
		if (api_result.contains(tmp_id)) result = tmp_id;

		return result;
	}

	
	public String Login(boolean location_enabled,double lat,double lng)
	{
		// ログイン・サーバへパラメータ送信

		// nm(名前) / bd(誕生日) / uk(大きさ)
		// fd(餌) / st(硬さ?) / fl(風) / sm(臭い) / dc1(飾り1) / dc2(飾り2) / cl(色)

		String parameter = "login/?s_id=" + unko_.PoopbookID + "&nm="
			+ URLEncoder.encode(unko_.Name) + "&bd=" + new Date(unko_.Birthday).toString()
			+ "&uk=" + unko_.Unko + "&fd=" + unko_.Food + "&st=" + unko_.StretchG
			+ "&fl=" + unko_.Fly + "&sm=" + unko_.Smell + "&dc1=" + unko_.Decoration[0]
			+ "&dc2=" + unko_.Decoration[1] + "&cl=" + unko_.Color;

		// Location is added only when enabled; otherwise the server gets no lt or lg.
		if (location_enabled)
		{
			parameter += "&lt=" + lat + "&lg=" + lng;
		}
		
		String result = callWebAPI(parameter);
		
		// An empty reply or one containing "failed" becomes "failed"; any other reply must be a
		// plain integer, since parseInt throws on anything else, e.g. "42" sets id_ to 42.
		if (result.equals("") ||  result.contains("failed"))
		{
			result = "failed";
		}
		else
		{
			shit_id_ = unko_.PoopbookID;
			id_ = Integer.parseInt(result);
		}

		return result;
	}


	public String getFriends(int id)
	{
		// フレンドリストの要求

		String parameter = "friends/?id=" + String.valueOf(id);
		
		return callWebAPI(parameter);
	}


	public String getGuardianInfo()
	{
		// 保護者情報を取得

		String parameter = "guardian_info/?s_id=" + shit_id_;
		
		return callWebAPI(parameter);
	}


	public String getDetail(int id)
	{
		// うんこ詳細情報

		String parameter = "detail/?id=" + String.valueOf(id);
		
		return callWebAPI(parameter);
	}


	public boolean setGuardianInfo(String name,String profile,int sex,int year,int month,int day)
	{
		String parameter = "submit_guardian_info/?s_id=" + shit_id_ + "&gn=" + URLEncoder.encode(name)
			+ "&gp=" + URLEncoder.encode(profile) + "&gs=" + sex;

		// A year, month or day of zero or less is sent as the literal text null.
		if (year > 0) parameter += "&gy=" + year; else parameter += "&gy=null";
		if (month > 0) parameter += "&gm=" + month; else parameter += "&gm=null";
		if (day > 0) parameter += "&gd=" + day; else parameter += "&gd=null";
		
		// Success means only that the reply contains "ok".
		return callWebAPI(parameter).contains("ok");
	}

	
	public boolean cancelAccount()
	{
		// アカウントを抹消

		boolean result = false;
		
		if (unko_ != null)
		{
			String parameter = "deleteid/?s_id=" + shit_id_;

			// 結果
			if (callWebAPI(parameter).contains("ok"))
			{

				// ID抹消
				unko_.PoopbookID = "";
				// The cleared PoopbookID is saved before the session fields are reset.
				unko_.Save();

				shit_id_ = "";
				id_ = -1;

				result = true;
			}
		}

		return result;
	}
}
