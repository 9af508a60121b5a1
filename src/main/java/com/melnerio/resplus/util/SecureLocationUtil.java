/*
 * Converts stored coordinates, encrypts and decrypts strings with AES, and reads app build info.
 * Coordinates are kept as integer milliseconds of arc (toScaledInt). getLastLocation reads them
 * from PrimaryInfoStore, truncates them to micro-degrees, range-checks them and builds a LatLng.
 * encrypt writes a fresh random key and IV to two private files named from the tag. decrypt reads
 * those files back, so the two must be called with the same tag and context.
 */
package com.melnerio.resplus.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.melnerio.resplus.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 座標変換・暗号化・端末情報取得のためのユーティリティクラスです。
 *
 */
public final class SecureLocationUtil {
	//////////////////////////////
	// 座標変換共通パラメータ
	//////////////////////////////
	//	度をマイクロ度単位に変換するためのスケール
	private static final int COORDINATE_MICRODEGREE = 1000000;
	// 経度・緯度の範囲（マイクロ度単位）
	private static final int MAXIMUM_LONGITUDE = (180 * COORDINATE_MICRODEGREE);
	/**
	 * With 1,000,000 micro-degrees to a degree, longitude spans ±180,000,000 and latitude
	 * ±90,000,000, all within int range.
	 */
	private static final int MINIMUM_LONGITUDE = -1 * MAXIMUM_LONGITUDE;
	private static final int MAXIMUM_LATITUDE = (90 * COORDINATE_MICRODEGREE);
	private static final int MINIMUM_LATITUDE = -1 * MAXIMUM_LATITUDE;

	//////////////////////////////
	// 端末情報共通パラメータ
	//////////////////////////////
	// 暗号キーファイル Prefix
	private static final String KEYFILE_PREFIX = "KY";
	// 初期化ベクター（IV）ファイル Prefix
	private static final String IVFILE_PREFIX = "IV";
	// キー名称
	private static final String KEY_ALGORITHM = "AES";
	// 暗号化変形方法
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	// 暗号キーサイズ（バイト）
	private static final int IV_SIZE = 16;


	// 度をミリ秒単位の整数に変換
	public static int toScaledInt(double value) {
		// Degrees times 3,600,000 gives milliseconds of arc; for example, 35.5 becomes
		// 127,800,000. The cast truncates toward zero, and 180 degrees (648,000,000) still fits in
		// an int.
		return (int)(value * 60 * 60 * 1000);
	}

	private static int roundToMicroDegrees(int data) {

		// The reverse of toScaledInt: 127,800,000 / 3,600,000 gives 35.5 degrees.
		double val = (double) data / (60 * 60 * 1000);	// ミリ秒→度

		BigDecimal bd = new BigDecimal(String.valueOf(val));
		// ROUND_DOWN truncates toward zero at 6 decimals, so −0.0000009 becomes 0 and 35.5 becomes
		// 35,500,000 micro-degrees. The String form of the double is used so that the decimal
		// digits printed are what get truncated.
		bd = bd.setScale(6, BigDecimal.ROUND_DOWN);

		return bd.multiply(new BigDecimal(COORDINATE_MICRODEGREE)).intValue();
	}

	/**
	 * AESによる暗号化を行います。
	 *
	 * @param text
	 *            暗号化する文字列
	 * @param context
	 *            Context
	 * @param tag
	 *            暗号化に使用する固有キーとなる文字列
	 * @return  暗号化された文字列
	 */
	public static String encrypt(final String text, final Context context,
			final String tag)
	{
		// 文字列を暗号化用バイナリデータ化
		byte[] src = text.getBytes();

		// A random 16-byte value serves as an AES-128 key. Each call makes a new key, so every
		// encryption with a tag overwrites that tag's key and IV files, and earlier ciphertexts
		// for the tag no longer decrypt.
		byte[] key = new SecureRandom().generateSeed(IV_SIZE);
		SecretKeySpec skeySpec = new SecretKeySpec(key, KEY_ALGORITHM);

		Cipher cipher = null;

		FileOutputStream fosKey = null;
		FileOutputStream fosIv = null;

		try {

			cipher = Cipher.getInstance(TRANSFORMATION);

			// Without an IV argument, the cipher generates a random IV, which is read back with
			// getIV and saved for decrypt.
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			src = cipher.doFinal(src);

			String fname = IVFILE_PREFIX + tag;
			fosIv = context.openFileOutput(fname, Context.MODE_PRIVATE);
			fosIv.write(cipher.getIV());
			fosIv.flush();

			fname = KEYFILE_PREFIX + tag;
			fosKey = context.openFileOutput(fname, Context.MODE_PRIVATE);
			fosKey.write(key);
			fosKey.flush();

			StringBuilder sb = new StringBuilder(src.length * 2);
			// Each byte becomes two lower-case hex digits, padded with a leading 0 below 0x10; for
			// example, byte 0x0A gives "0a".
			for (int i = 0; i < src.length; i++) {
				int b = src[i] & 0xff;
				if (b < 0x10)
					sb.append("0");
				sb.append(Integer.toHexString(b));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure returns null. The files written before the failure are left as they are.
			return null;
		} finally {
			if (fosIv != null) {
				try {
					fosIv.close();
				} catch (IOException e) {
				}
			}
			if (fosKey != null) {
				try {
					fosKey.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * AESによる復号化を行います。
	 *
	 * @param text
	 *            復号化する文字列
	 * @param context
	 *            Application Context
	 * @param tag
	 *            復号化に使用する固有キーとなる文字列
	 * @return 復号化された文字列
	 */
	public static String decrypt(final String text, final Context context,
			final String tag)
	{
		// 暗号化時に取得した文字列を復号用バイナリデータ化
		byte[] src = new byte[text.length() / 2];
		// Hex parsing runs outside the try block, so a non-hex pair throws NumberFormatException
		// to the caller instead of returning null. An odd trailing character is dropped.
		for (int i = 0; i < src.length; i++) {
			src[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2),
					16);
		}

		Cipher cipher = null;
		FileInputStream fisKey = null;
		FileInputStream fisIv = null;

		try {
			cipher = Cipher.getInstance(TRANSFORMATION);

			String fname = IVFILE_PREFIX + tag;
			fisIv = context.openFileInput(fname);
			// The buffer is sized by available(), and that size is used as the whole file length
			// for both the IV and the key.
			byte[] iv = new byte[fisIv.available()];
			fisIv.read(iv);

			fname = KEYFILE_PREFIX + tag;
			fisKey = context.openFileInput(fname);
			byte[] key = new byte[fisKey.available()];
			fisKey.read(key);

			SecretKeySpec skeySpec = new SecretKeySpec(key, KEY_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec,
					new IvParameterSpec(iv));

			byte[] val = cipher.doFinal(src);

			// The default charset is used for decoding, matching the getBytes call in encrypt on
			// the same device.
			return new String(val);
		} catch (Exception e) {
			return null;
		} finally {
			if (fisIv != null) {
				try {
					fisIv.close();
				} catch (IOException e) {
				}
			}
			if (fisKey != null) {
				try {
					fisKey.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static boolean isDebuggable(Context context) {
	    boolean debuggable = false;

	    PackageManager pm = context.getPackageManager();
	    try {
	        ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
	        // True only when FLAG_DEBUGGABLE is set in the installed application's flags.
	        debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
	    } catch (PackageManager.NameNotFoundException e) {
	        /*debuggable variable will remain false*/
	    }

	    return debuggable;
	}

	public static String getVersionName(Context context) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }

	    // Returns an empty string when the app's own package cannot be found.
	    return "";
	}

	////////////////////////////////////////////////////////////////////////////////////
	// 最後に保持されている位置情報取得
	////////////////////////////////////////////////////////////////////////////////////
	public static LatLng getLastLocation(Context context) {
		LatLng res = null;


		try {
			double latitude = 0;		// 現在地の緯度
			double longitude = 0;		// 現在地の経度

			// 前回保存した緯度・経度をDBから取得
			PrimaryInfoStore store = PrimaryInfoStore.getInstance();
			store.init(context);
			String lati = store.getValue(context.getString(R.string.key_latitude));
			String longi = store.getValue(context.getString(R.string.key_longitude));

			// Stored values are decimal integers in milliseconds of arc. A missing or empty
			// coordinate gives a null result, and text that is not a number throws
			// NumberFormatException.
			if (!TextUtils.isEmpty(lati) && !TextUtils.isEmpty(longi)) {
				int lati2 = SecureLocationUtil.roundToMicroDegrees(Integer.parseInt(lati));
				int longi2 = SecureLocationUtil.roundToMicroDegrees(Integer.parseInt(longi));

				// 緯度は　+90度 ～ -90度の範囲
				if ((lati2 < MINIMUM_LATITUDE) || (lati2 > MAXIMUM_LATITUDE)) {
					// Out-of-range values give null rather than being clamped; for example, a
					// latitude of 91 degrees, or 91,000,000 micro-degrees, is rejected.
					return null;
				}

				// 経度は　右回り(E)180度～左回り(W)180度範囲
				if ((longi2 < MINIMUM_LONGITUDE) || (longi2 > MAXIMUM_LONGITUDE)) {
					return null;
				}

				latitude = (double)lati2/COORDINATE_MICRODEGREE;
				longitude = (double)longi2/COORDINATE_MICRODEGREE;

				res = new LatLng(latitude, longitude);
			}
		} catch (Exception ec) {
			// Exceptions from the store or from parsing pass to the caller unchanged.
			throw ec;
		}

		return res;
	}
}
