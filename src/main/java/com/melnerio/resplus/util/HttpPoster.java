/*
 * Sends a URL-encoded form by HTTP POST and returns the response body. postForm turns the bytes
 * from postFormBytes into a String. postFormBytes builds a new client for each call and shuts it
 * down afterwards. Any failure, including a status other than 200, reaches the caller as the
 * original exception through rethrow.
 */
package com.melnerio.resplus.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTPでPOSTを行うための処理を記したクラスです。
 *
 */
public final class HttpPoster {

	/**
	 * フォームのPOSTを行います。
	 * @param url URL
	 * @param data データ
	 * @param timeout タイムアウト時間
	 * @return POSTの結果
	 */
	public static String postForm(String url, List<NameValuePair> data, int timeout) {
		// The bytes are decoded with the platform default charset, not with the response's
		// declared charset.
		return new String(postFormBytes(url, data, timeout));
	}

	/**
	 * フォームのPOSTを行います。
	 * @param url URL
	 * @param data データ
	 * @param timeout タイムアウト時間
	 * @return POSTの結果
	 */
	private static byte[] postFormBytes(String url, List<NameValuePair> data, int timeout) {
		HttpClient httpClient = null;
		ByteArrayOutputStream buffer = null;

		try {
			HttpPost httpPost = new HttpPost(url);
			UrlEncodedFormEntity httpEntity = new UrlEncodedFormEntity(data, "UTF-8");
			httpPost.setEntity(httpEntity);
			// Turning off Expect: 100-continue makes the client send the body right away, without
			// waiting for an interim reply from the server.
			httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);

			HttpParams httpParams = new BasicHttpParams();

			// 5000ミリ秒＝5秒まで待機
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			// The connect timeout is fixed at 5000 ms; the socket read timeout is the caller's
			// value in milliseconds, where 0 means no limit.
			HttpConnectionParams.setSoTimeout(httpParams, timeout);

			httpClient = new DefaultHttpClient(httpParams);

			// UA設定
			String ua = System.getProperty("http.agent");
			if (ua == null) {
				// Without the system http.agent property, the literal string "unknown" is sent as
				// the User-Agent.
				ua = "unknown";
			}
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, ua);

			HttpResponse response = httpClient.execute(httpPost);

			int statusCode = response.getStatusLine().getStatusCode();

			// 結果ステータス判定
			if (statusCode != HttpStatus.SC_OK) {
				// Any status other than 200, including other 2xx codes, is treated as a failure,
				// and no body is read.
				throw new HttpException("HTTP connect error :" + String.valueOf(statusCode));
			}

			buffer = new ByteArrayOutputStream();
			HttpEntity entity = response.getEntity();
			entity.writeTo(buffer);

			return buffer.toByteArray();
		} catch (Exception ex1) {
			// The exception is rethrown unchanged, checked ones included, even though postForm
			// declares none; callers must catch Exception to handle IOException or HttpException.
			throw rethrow(ex1);
		} finally {
			if (buffer != null) {
				try {
					buffer.close();
				} catch (IOException e) {
					// 何もしない
				}
			}
			if (httpClient != null) {
				// Shutting down the connection manager releases the client's connections, since
				// the client is never reused.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	// 検査例外を宣言せずにそのまま呼び出し元へ投げ直す
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T lets a checked exception leave the method without a throws
		// clause. The method never returns, and its return type only lets callers write "throw
		// rethrow(...)".
		throw (T) thrown;
	}
}
