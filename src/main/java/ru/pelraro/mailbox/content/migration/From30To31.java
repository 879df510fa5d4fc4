/*
 * Rewrites the password column of accounts. migrate walks the rows ordered by order_number and
 * hands each cursor row to updateMailboxProfile. That method runs getDecryptPassword, which
 * repeatedly DES-decrypts a value while isBase64 accepts it. The row is written back only when the
 * final value differs from the stored one.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import unnamed.Base64Codec;

public class From30To31 implements Migration {

	@Override
	public void migrate(SQLiteDatabase sqLiteDatabase) throws SQLException {
		Cursor cursor = null;
		try {
			cursor = sqLiteDatabase.query("accounts", null, null, null, null, null,
					"order_number");
			if (cursor.moveToFirst()) {
				do {
					updateMailboxProfile(cursor, sqLiteDatabase);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	void updateMailboxProfile(Cursor cursor, SQLiteDatabase sqLiteDatabase) {
		String id = cursor.getString(cursor.getColumnIndex("_id"));
		String password = cursor.getString(cursor.getColumnIndex("password"));
		if (password != null) {
			password = getDecryptPassword(password);
			// The local password now holds the decoded value, so the stored value is read again
			// for the comparison. It cannot be null, because the same column was checked above.
			String currPassword = cursor.getString(cursor.getColumnIndex("password"));
			if (!currPassword.equals(password)) {
				updateMailboxProfile(id, password, sqLiteDatabase);
			}
		}
	}

	void updateMailboxProfile(String mailboxProfileId, String password, SQLiteDatabase sqLiteDatabase) {
		ContentValues values = new ContentValues();
		values.put("password", password);

		sqLiteDatabase.update("accounts", values,
				"_id=?", new String[]{String.valueOf(mailboxProfileId)});
	}

	private String getDecryptPassword(String pass) {
		// Caps decoding at 20 rounds so that text which keeps decrypting into Base64-shaped output
		// cannot loop forever. A value encrypted twice takes two rounds and stops when the
		// plaintext no longer matches the pattern.
		int iterationCount = 20;
		while (isBase64(pass) && iterationCount > 0) {
			String decrypted = decrypt(pass, "password");
			// A failed round keeps the last value obtained; if the first round fails, that is the
			// stored password unchanged.
			if (decrypted == null) {
				return pass;
			} else {
				pass = decrypted;
			}
			iterationCount--;
		}
		return pass;
	}

	/**
	 * Catches any exception, prints it and returns null instead of throwing; getDecryptPassword
	 * treats that null as the end of decoding.
	 */
	public static String decrypt(String message, String key) {
		try {
			// DESKeySpec uses the first 8 bytes of the key's UTF-8 encoding and throws if there
			// are fewer.
			DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(keySpec);

			byte[] encryptedString = Base64Codec.decode(message);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);

			byte[] encrypt = cipher.doFinal(encryptedString);

			return new String(encrypt, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private boolean isBase64(String str) {
		// Strings of length 4k match, either unpadded or ending in one or two '='. An empty
		// string does not match.
		String base64Pattern = "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)$";
		Pattern p = Pattern.compile(base64Pattern);
		return p.matcher(str).matches();
	}
}
