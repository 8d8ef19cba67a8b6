package com.raltedor.includes.tools;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Bundle;

import org.json.JSONArray;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Outils de chaînes, de dates, de prix et de SQL.
 * Dates : "EN" = yyyy-MM-dd HH:mm:ss (ou yyyy-MM-dd), comme l'API et SQLite ;
 * "FR" = dd/MM/yyyy à HH:mm (ou dd/MM/yyyy), comme l'affichent les requêtes (strftime).
 */
public class Strings
{
	private static final String EN_DATETIME = "yyyy-MM-dd HH:mm:ss";
	private static final String EN_DATE = "yyyy-MM-dd";
	private static final String FR_DATETIME = "dd/MM/yyyy 'à' HH:mm";
	private static final String FR_DATE = "dd/MM/yyyy";

	/*--------------------------------------------------------*
	 * JOIN
	 *--------------------------------------------------------*/

	public static String join(List<?> list, String separator)
	{
		StringBuilder res = new StringBuilder();
		for(int i = 0;i < list.size();i++)
		{
			if(i > 0) res.append(separator);
			res.append(list.get(i));
		}
		return res.toString();
	}

	/**
	 * Avec quote, chaque valeur est mise entre apostrophes pour le SQL : 'a','b'
	 */
	public static String join(List<String> list, String separator, boolean quote)
	{
		if(!quote) return join(list, separator);
		List<String> quoted = new ArrayList<String>();
		for(String s : list) quoted.add(DatabaseUtils.sqlEscapeString(s));
		return join(quoted, separator);
	}

	public static String join(String[] list, String separator)
	{
		List<String> res = new ArrayList<String>();
		Collections.addAll(res, list);
		return join(res, separator);
	}

	/*--------------------------------------------------------*
	 * DATES
	 *--------------------------------------------------------*/

	private static String format(Date date, String pattern)
	{
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/**
	 * Lit la date dans le premier format qui la couvre en entier, null sinon
	 */
	private static Date parse(String date, String... patterns)
	{
		if(date == null) return null;
		for(String pattern : patterns)
		{
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date res = sdf.parse(date.trim(), pos);
			if(res != null && pos.getIndex() == date.trim().length()) return res;
		}
		return null;
	}

	private static Date parseEn(String date)
	{
		return parse(date, EN_DATETIME, "yyyy-MM-dd HH:mm", EN_DATE);
	}

	private static Date parseFr(String date)
	{
		return parse(date, "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", FR_DATETIME, FR_DATE);
	}

	private static boolean hasTime(String date)
	{
		return date.trim().contains(":");
	}

	public static String getCurrentDatetime()
	{
		return convertDateJavaToEN(new Date());
	}

	/**
	 * Secondes depuis le 1er janvier 1970
	 */
	public static long getTimestamp()
	{
		return System.currentTimeMillis() / 1000;
	}

	public static String convertDateJavaToEN(Date date)
	{
		return convertDateJavaToEN(date, true);
	}

	public static String convertDateJavaToEN(Date date, boolean with_time)
	{
		return format(date, with_time ? EN_DATETIME : EN_DATE);
	}

	public static String convertDateJavaToFR(Date date, boolean with_time)
	{
		return format(date, with_time ? FR_DATETIME : FR_DATE);
	}

	/**
	 * null quand la chaîne n'est pas une date EN
	 */
	public static Date convertDateEnToJava(String date)
	{
		return parseEn(date);
	}

	public static String convertDateEnToFr(String date)
	{
		return convertDateEnToFr(date, true);
	}

	/**
	 * L'heure n'est ajoutée que si with_time et si la date EN en porte une ; "" si ce n'est pas une date
	 */
	public static String convertDateEnToFr(String date, boolean with_time)
	{
		Date d = parseEn(date);
		if(d == null) return "";
		return convertDateJavaToFR(d, with_time && hasTime(date));
	}

	/**
	 * dd/MM/yyyy [HH:mm[:ss]] vers yyyy-MM-dd [HH:mm:ss] ; "" si ce n'est pas une date FR
	 */
	public static String convertDateFrToEn(String date)
	{
		Date d = parseFr(date);
		if(d == null) return "";
		return convertDateJavaToEN(d, hasTime(date));
	}

	/**
	 * En toutes lettres : "Lundi 3 février 2020 à 14:05" ; "" si ce n'est pas une date EN
	 */
	public static String convertDateEnToFrenchTxt(String date)
	{
		Date d = parseEn(date);
		if(d == null) return "";
		return ucfirst(new SimpleDateFormat(hasTime(date) ? "EEEE d MMMM yyyy 'à' HH:mm" : "EEEE d MMMM yyyy", Locale.FRENCH).format(d));
	}

	/**
	 * Une date EN ou FR, avec ou sans heure
	 */
	public static boolean isDate(String date)
	{
		return parseEn(date) != null || parseFr(date) != null;
	}

	/**
	 * Une date EN ou FR rendue en EN (pour le SQL), avec l'heure si elle en a une ; "" si ce n'est pas une date
	 */
	public static String parseDate(String date)
	{
		Date d = parseEn(date);
		if(d == null) d = parseFr(date);
		if(d == null) return "";
		return convertDateJavaToEN(d, hasTime(date));
	}

	/**
	 * Nom du mois, month de 0 (janvier) à 11
	 */
	public static String getMonth(int month)
	{
		return ucfirst(new DateFormatSymbols(Locale.getDefault()).getMonths()[month]);
	}

	/**
	 * 5400 donne "1h30"
	 */
	public static String convert_seconds_to_time(int seconds)
	{
		return String.format(Locale.US, "%dh%02d", seconds / 3600, (seconds % 3600) / 60);
	}

	/*--------------------------------------------------------*
	 * NOMBRES ET PRIX
	 *--------------------------------------------------------*/

	public static Double round(double value)
	{
		return round(value, 0);
	}

	/**
	 * Arrondi à digits décimales, la moitié s'éloignant de zéro (2.345 donne 2.35)
	 */
	public static Double round(double value, int digits)
	{
		if(Double.isNaN(value) || Double.isInfinite(value)) return value;
		return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
	}

	public static String roundInt(double value)
	{
		return roundInt(value, 2, false);
	}

	/**
	 * Le nombre arrondi à digits décimales sans les zéros inutiles : 12.0 donne "12", 1.50 donne "1.5".
	 * Avec comma, la virgule française sépare les décimales ("1,5")
	 */
	public static String roundInt(double value, int digits, boolean comma)
	{
		if(Double.isNaN(value) || Double.isInfinite(value)) return String.valueOf(value);
		String res = BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		if(res.equals("-0")) res = "0";
		return comma ? res.replace('.', ',') : res;
	}

	public static String viewPrice(Double value)
	{
		return viewPrice(value, true);
	}

	/**
	 * Prix à l'affichage : "1 234,50 €" ; sans currency, "1 234,50"
	 */
	public static String viewPrice(Double value, boolean currency)
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.FRANCE);
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator(' ');
		String res = new DecimalFormat("#,##0.00", symbols).format(round(value == null ? 0.0 : value, 2));
		return currency ? res + " €" : res;
	}

	/**
	 * Lit un nombre saisi ou affiché : virgule ou point décimal, espaces ignorés.
	 * Lève NumberFormatException si ce n'est pas un nombre
	 */
	public static double parseDouble(String value)
	{
		return Double.parseDouble(value.replaceAll("[\\s\\u00A0\\u202F]", "").replace(',', '.'));
	}

	/**
	 * Compare value à value_str avec symbol (=, !=, <, <=, >, >=)
	 */
	public static boolean symbols_exec(double value, String symbol, String value_str)
	{
		double ref = parseDouble(value_str);
		switch(symbol)
		{
			case "=": 	return value == ref;
			case "!=": 	return value != ref;
			case "<": 	return value < ref;
			case "<=": 	return value <= ref;
			case ">": 	return value > ref;
			case ">=": 	return value >= ref;
			default: 	return false;
		}
	}

	/*--------------------------------------------------------*
	 * CHAÎNES
	 *--------------------------------------------------------*/

	public static String md5(String value)
	{
		try
		{
			StringBuilder res = new StringBuilder();
			for(byte b : MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"))) res.append(String.format("%02x", b));
			return res.toString();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Empreinte salée (PBKDF2) d'un mot de passe, sous la forme "sel:empreinte" ; le sel est repris
	 * d'une empreinte enregistrée, ou tiré au hasard quand elle est nulle.
	 */
	public static String passwordHash(String password, String stored)
	{
		try
		{
			String salt = stored != null ? stored.split(":")[0] : String.format("%032x", new BigInteger(128, new SecureRandom()));
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 10000, 256)).getEncoded();
			return salt + ":" + String.format("%064x", new BigInteger(1, hash));
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String ucfirst(String value)
	{
		if(value == null || value.isEmpty()) return value;
		return value.substring(0, 1).toUpperCase() + value.substring(1);
	}

	public static String removeAccent(String value)
	{
		if(value == null) return null;
		return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * Protège une valeur mise entre apostrophes dans le SQL (SQLite double l'apostrophe)
	 */
	public static String addslashes(String value)
	{
		return value.replace("'", "''");
	}

	public static String padLeft(String value, int length, String pad)
	{
		StringBuilder res = new StringBuilder(value == null ? "" : value);
		while(res.length() < length) res.insert(0, pad);
		return res.toString();
	}

	public static boolean isEmail(String value)
	{
		return value != null && value.trim().matches("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}");
	}

	/**
	 * IBAN : pays, clé, BBAN ; le reste modulo 97 de BBAN + pays + clé (lettres en nombres, A=10) vaut 1
	 */
	public static boolean is_iban(String iban)
	{
		if(iban == null) return false;
		String value = iban.replaceAll("\\s", "").toUpperCase();
		if(!value.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}")) return false;
		value = value.substring(4) + value.substring(0, 4);
		int mod = 0;
		for(char c : value.toCharArray())
		{
			int n = Character.getNumericValue(c);
			mod = (n > 9 ? mod * 100 + n : mod * 10 + n) % 97;
		}
		return mod == 1;
	}

	/**
	 * RIB français : banque (5), guichet (5), compte (11, lettres A-Z en chiffres), clé (2) ;
	 * clé = 97 - (89 x banque + 15 x guichet + 3 x compte) modulo 97
	 */
	public static boolean is_rib(String code_bank, String counter, String account, String key)
	{
		if(!code_bank.matches("[0-9]{5}") || !counter.matches("[0-9]{5}") || !account.matches("[0-9A-Za-z]{11}") || !key.matches("[0-9]{2}")) return false;
		StringBuilder acc = new StringBuilder();
		for(char c : account.toUpperCase().toCharArray())
		{
			// A et J valent 1, B, K et S valent 2...
			acc.append(Character.isDigit(c) ? c - '0' : "12345678912345678923456789".charAt(c - 'A') - '0');
		}
		long sum = 89L * Long.parseLong(code_bank) + 15L * Long.parseLong(counter) + 3L * Long.parseLong(acc.toString());
		return 97 - sum % 97 == Long.parseLong(key);
	}

	/*--------------------------------------------------------*
	 * LISTES ET SQL
	 *--------------------------------------------------------*/

	/**
	 * "case col when 5 then 0 when 3 then 1 ... end dir, then_col dir" : l'ordre de la liste ids, puis then_col
	 */
	public static String getSqlOrderByArray(ArrayList<Integer> ids, String col, String dir, String then_col)
	{
		if(ids.size() == 0) return then_col + " " + dir;
		StringBuilder res = new StringBuilder("case " + col);
		for(int i = 0;i < ids.size();i++) res.append(" when ").append(ids.get(i)).append(" then ").append(i);
		res.append(" else ").append(ids.size()).append(" end ").append(dir);
		return res + ", " + then_col + " " + dir;
	}

	public static JSONArray mergeJSONArray(JSONArray first, JSONArray second)
	{
		JSONArray res = new JSONArray();
		for(int i = 0;i < first.length();i++) res.put(first.opt(i));
		for(int i = 0;i < second.length();i++) res.put(second.opt(i));
		return res;
	}

	/**
	 * La première clé qui porte value, null sinon
	 */
	public static <K, V> K getKeyByValue(Map<K, V> map, V value)
	{
		for(Map.Entry<K, V> entry : map.entrySet())
		{
			if(Objects.equals(entry.getValue(), value)) return entry.getKey();
		}
		return null;
	}

	/**
	 * Une clé de cache tirée de toutes les valeurs : elle change dès qu'une valeur change
	 */
	public static String getKeyFromBundle(Bundle bundle)
	{
		List<String> keys = new ArrayList<String>(bundle.keySet());
		Collections.sort(keys);
		StringBuilder res = new StringBuilder();
		for(String key : keys) res.append(key).append('=').append(bundle.get(key)).append(';');
		return md5(res.toString());
	}

	/**
	 * Une clé de cache tirée de toutes les valeurs : elle change dès qu'une valeur change
	 */
	public static String getKeyFromContentValues(FdvContentValues values)
	{
		ContentValues cv = values.getValues();
		List<String> keys = new ArrayList<String>(cv.keySet());
		Collections.sort(keys);
		StringBuilder res = new StringBuilder();
		for(String key : keys) res.append(key).append('=').append(cv.get(key)).append(';');
		return md5(res.toString());
	}

	/**
	 * Position de la première ligne dont la colonne col vaut value, -1 sinon
	 */
	public static int get_index_of(List<FdvContentValues> list, String col, Integer value)
	{
		for(int i = 0;i < list.size();i++)
		{
			if(Objects.equals(list.get(i).getAsInteger(col), value)) return i;
		}
		return -1;
	}
}
