/*
 * Encrypts and decrypts strings with AES in CBC mode under one key per app, kept in the private
 * file key.bin. Both directions get the key through getKeySpec, which on first use asks
 * getGeneratedKey to read key.bin or, if it cannot be read, to make and save a new key through
 * createGeneratedKey, then caches it on the shared instance. encrypt outputs the random IV
 * followed by the ciphertext as lowercase hex, and decrypt splits that same layout apart. Cipher,
 * key and padding failures make either method return null instead of throwing.
 */
package jp.norlelin.helper;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptHelper {
	/**
	 * The application context is kept rather than the caller's, so the shared instance does not
	 * hold on to whichever activity first asked for it.
	 */
	private Context mAppContext;

	private EncryptHelper(Context context) throws NoSuchAlgorithmException {
		mAppContext = context.getApplicationContext();
	}

	private static EncryptHelper _instance = null;

	/**
	 * Creates the single instance on the first call; later calls ignore their context and return
	 * that same object.
	 */
	public static EncryptHelper getInstance(Context context) {
		if (_instance == null) {
			try {
				_instance = new EncryptHelper(context);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return null;
			}
		}

		return _instance;
	}

	/**
	 * 文字列を暗号化して返す
	 * 
	 * @param origin
	 *            暗号化前の文字列
	 * @return 暗号化された文字列
	 */
	public String encrypt(final String origin) {
		Cipher cipher;
		byte[] encrypted;
		byte[] iv;
		String ret = null;

		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return ret;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return ret;
		}

		try {
			// Giving only the key lets the cipher pick a random IV, so the same text encrypts
			// differently each time; getIV below fetches that IV so it can travel with the result.
			cipher.init(Cipher.ENCRYPT_MODE, this.getKeySpec());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return ret;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return ret;
		}

		try {
			// PKCS5 padding rounds up to whole 16-byte blocks: a 5-byte string gives 16 bytes of
			// ciphertext, and a 16-byte string gives 32.
			encrypted = cipher.doFinal(origin.getBytes());
			iv = cipher.getIV();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return ret;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return ret;
		}

		// Two hex digits per byte, IV first; %02x prints a negative byte as its unsigned value, so
		// -1 becomes ff. A 5-byte input gives 16 + 16 bytes, which is 64 characters.
		StringBuilder retBuilder = new StringBuilder();
		for (byte b : iv)
			retBuilder.append(String.format("%02x", b));
		for (byte b : encrypted)
			retBuilder.append(String.format("%02x", b));

		ret = retBuilder.toString();

		return ret;
	}

	public String decrypt(final String encryptedStr) {
		String ret = null;

		// Counts whole bytes, so a stray last character is dropped, and fewer than 32 characters
		// cannot hold the IV and give null. Example: 64 characters give 32 bytes, the first 16 for
		// the IV and 16 of ciphertext.
		int length = encryptedStr.length() / 2;
		if (length < 16)
			return ret;

		byte[] iv = new byte[16];
		byte[] encrypted = new byte[length - 16];

		for (int i = 0; i < 16; i++) {
			// Each pair is read as base 16 and narrowed to a byte, so ff becomes 255 and then -1.
			int value = Integer.valueOf(
					encryptedStr.substring(2 * i, 2 * (i + 1)), 16);
			iv[i] = (byte) value;
		}

		for (int i = 16; i < length; i++) {
			int value = Integer.valueOf(
					encryptedStr.substring(2 * i, 2 * (i + 1)), 16);
			encrypted[i - 16] = (byte) value;
		}

		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			return ret;
		}

		IvParameterSpec ips = new IvParameterSpec(iv);

		try {
			// In decrypt mode the IV must be supplied; it is taken from the front of the string,
			// where encrypt wrote it.
			cipher.init(Cipher.DECRYPT_MODE, this.getKeySpec(), ips);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException
				| NoSuchAlgorithmException e) {
			return ret;
		}

		try {
			byte[] decryptStr = cipher.doFinal(encrypted);
			ret = new String(decryptStr);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
		}

		return ret;
	}

	/**
	 * AESキーのSecretKeySpec。初回のgetKeySpec()呼び出し時に生成する
	 */
	private SecretKeySpec spec = null;

	private SecretKeySpec getKeySpec() throws NoSuchAlgorithmException, InvalidKeyException {
		if (spec == null) {
			byte[] key = getGeneratedKey();
			// A key that could not be saved is refused, so encrypt and decrypt return null.
			if (key == null) {
				throw new InvalidKeyException("key.bin could not be written");
			}
			spec = new SecretKeySpec(key, "AES");
		}

		return spec;
	}

	/**
	 * 保存済みのAESキーを読み込む。読み込めない場合は新たに生成する
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	private byte[] getGeneratedKey() throws NoSuchAlgorithmException {
		FileInputStream file;
		byte[] byData;

		try {
			// The whole file is read in one call, sized by available(). Any read failure creates
			// and saves a new key, after which text encrypted under the old key no longer
			// decrypts.
			file = this.mAppContext.openFileInput("key.bin");

			BufferedInputStream in = new BufferedInputStream(file);

			int intSize = file.available();
			byData = new byte[intSize];
			in.read(byData, 0, intSize);
			in.close();
			file.close();
		} catch (FileNotFoundException e) {
			byData = this.createGeneratedKey();
		} catch (IOException e) {
			byData = this.createGeneratedKey();
		}

		return byData;
	}

	/**
	 * ランダムなAESキーを生成してファイルに保存する
	 * 
	 * @return 生成したキー。保存に失敗した場合はnull
	 * @throws NoSuchAlgorithmException
	 */
	private byte[] createGeneratedKey() throws NoSuchAlgorithmException {
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

		// 現在時刻を設定
		random.setSeed(Calendar.getInstance().getTimeInMillis());

		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		byte[] ret = keyGen.generateKey().getEncoded();

		try {

			// MODE_PRIVATE replaces any existing key.bin and keeps it readable by this app only.
			FileOutputStream file = this.mAppContext.openFileOutput("key.bin",
					Context.MODE_PRIVATE);

			BufferedOutputStream out = new BufferedOutputStream(file);

			for (int intCnt = 0; intCnt < ret.length; intCnt++)
				out.write(ret[intCnt]);

			out.flush();
			out.close();
			file.close();

		} catch (FileNotFoundException e) {
			// The key is dropped when it could not be saved, so nothing is encrypted under a key
			// that key.bin would not hold.
			ret = null;
		} catch (IOException e) {
			ret = null;
		}

		return ret;
	}
}
