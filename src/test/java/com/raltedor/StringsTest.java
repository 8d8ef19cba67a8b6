package com.raltedor;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raltedor.includes.Fdvi18n;
import com.raltedor.includes.catalog.promotions.PmtCodesDb;
import com.raltedor.includes.tools.CursorDb;
import com.raltedor.includes.tools.FdvContentValues;
import com.raltedor.includes.tools.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/** The date, price, number and row rules that the screens, the Db classes and the sync rest on. */
@RunWith(RobolectricTestRunner.class)
public class StringsTest {

	@Test
	public void datesRoundTripBetweenJavaEnAndFr() {
		Calendar cal = Calendar.getInstance();
		cal.set(2021, Calendar.MARCH, 9, 14, 5, 7);
		cal.set(Calendar.MILLISECOND, 0);
		Date date = cal.getTime();

		// Java <-> EN, as the API, SQLite and TasksDb.setDateLastObjSync store it
		String en = Strings.convertDateJavaToEN(date);
		assertEquals("2021-03-09 14:05:07", en);
		assertEquals(date, Strings.convertDateEnToJava(en));
		assertEquals("2021-03-09", Strings.convertDateJavaToEN(date, false));
		assertNull(Strings.convertDateEnToJava("09/03/2021"));
		assertNull(Strings.convertDateEnToJava(null));

		// EN -> FR as the screens show it, with the time only when the EN date has one
		assertEquals("09/03/2021 à 14:05", Strings.convertDateEnToFr(en));
		assertEquals("09/03/2021", Strings.convertDateEnToFr(en, false));
		assertEquals("09/03/2021", Strings.convertDateEnToFr("2021-03-09"));
		assertEquals("", Strings.convertDateEnToFr(""));
		assertEquals("09/03/2021", Strings.convertDateJavaToFR(date, false));

		// FR -> EN, as ProductsTask stores the API's FR dates, and back
		assertEquals("2021-03-09", Strings.convertDateFrToEn("09/03/2021"));
		assertEquals("2021-03-09 14:05:00", Strings.convertDateFrToEn("09/03/2021 14:05"));
		assertEquals("2021-03-09 14:05:00", Strings.convertDateFrToEn(Strings.convertDateEnToFr(en)));
		assertEquals("", Strings.convertDateFrToEn("2021-13-45"));

		// What the Db filters take: a typed FR or an EN date, rendered EN for the SQL
		assertTrue(Strings.isDate("09/03/2021") && Strings.isDate(en) && Strings.isDate("2021-03-09"));
		assertFalse(Strings.isDate("31/02/2021") || Strings.isDate("") || Strings.isDate(null) || Strings.isDate("demain"));
		assertEquals("2021-03-09", Strings.parseDate("09/03/2021"));
		assertEquals(en, Strings.parseDate(en));
		assertTrue(Strings.getCurrentDatetime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		assertEquals("Mardi 9 mars 2021 à 14:05", Strings.convertDateEnToFrenchTxt(en));
		// GoalFragment's rows 0 to 11, in the app's language
		Fdvi18n.initLocale(Locale.FRENCH);
		assertEquals("Janvier", Strings.getMonth(0));
		assertEquals("1h30", Strings.convert_seconds_to_time(5400));
	}

	@Test
	public void pricesRoundingAndTypedNumbers() {
		assertEquals("1 234,50 €", Strings.viewPrice(1234.5));
		assertEquals("0,01 €", Strings.viewPrice(0.005));
		assertEquals("-3,00 €", Strings.viewPrice(-3.0));
		assertEquals("0,00 €", Strings.viewPrice(null));
		assertEquals("12,35", Strings.viewPrice(12.345, false));
		// ProductPricePopup reads a shown price back without its euro sign
		assertEquals(1234.5, Strings.parseDouble(Strings.viewPrice(1234.5).replace("€", "")), 0);

		assertEquals(2.68, Strings.round(2.675, 2), 0);
		assertEquals(1.01, Strings.round(1.005, 2), 0);
		assertEquals(2.0, Strings.round(1.5), 0);

		// Quantities and rates without useless decimals: PmtCodesDb's promotion titles
		FdvContentValues code = new FdvContentValues();
		code.put("free_shipping", 0);
		code.put("discount", 10.0);
		code.put("discount_type", 0);
		assertEquals("10€ de remise", PmtCodesDb.getInstance().describe_title(code));
		code.put("discount", 12.5);
		code.put("discount_type", 1);
		assertEquals("12.5% de remise", PmtCodesDb.getInstance().describe_title(code));
		assertEquals("1.51", Strings.roundInt(1.505));
		assertEquals("2,125", Strings.roundInt(2.1249, 3, true));

		// Typed numbers: comma or point, spaces ignored; anything else throws, which the callers catch
		assertEquals(1234.5, Strings.parseDouble(" 1 234,5 "), 0);
		assertEquals(0.75, Strings.parseDouble("0.75"), 0);
		for (String bad : new String[]{"", "abc", "1,2,3"}) {
			try {
				Strings.parseDouble(bad);
				fail(bad);
			} catch (NumberFormatException expected) {
			}
		}
		assertTrue(Strings.symbols_exec(100, ">=", "100,0") && Strings.symbols_exec(5, "!=", "4") && !Strings.symbols_exec(5, "<", "5"));
	}

	@Test
	public void joinsAndBankDetails() {
		assertEquals("3,1,2", Strings.join(Arrays.asList(3, 1, 2), ","));
		assertEquals("", Strings.join(Collections.<Integer>emptyList(), ","));
		assertEquals("a','b", Strings.join(new String[]{"a", "b"}, "','"));
		assertEquals("'PORT','l''eau'", Strings.join(Arrays.asList("PORT", "l'eau"), ",", true));

		// UsrPaymentsForm: a French RIB's key, an IBAN's check digits
		assertTrue(Strings.is_rib("20041", "01005", "0500013M026", "06"));
		assertTrue(Strings.is_rib("30002", "00550", "0000157845Z", "02"));
		assertFalse(Strings.is_rib("20041", "01005", "0500013M026", "07"));
		assertFalse(Strings.is_rib("2004", "01005", "0500013M026", "06"));
		assertTrue(Strings.is_iban("FR76 3000 6000 0112 3456 7890 189"));
		assertTrue(Strings.is_iban("fr1420041010050500013m02606"));
		assertFalse(Strings.is_iban("FR76 3000 6000 0112 3456 7890 188"));
		assertFalse(Strings.is_iban(""));
	}

	@Test
	public void rowsFromACursorAndTheirDefaults() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		Cursor c = db.rawQuery("select 7 as id, 2.5 as price, 'Pommes' as name, null as stock, '12' as qte, 'x' as ref", null);
		c.moveToFirst();
		FdvContentValues row = CursorDb.toFdvContentValues(c);
		c.close();
		db.close();

		assertEquals(Integer.valueOf(7), row.getAsInteger("id"));
		assertEquals(2.5, row.getAsDouble("price"), 0);
		assertEquals(Integer.valueOf(2), row.getAsInteger("price"));
		assertEquals(Integer.valueOf(12), row.getAsInteger("qte"));
		assertEquals("7", row.getAsString("id"));
		// A NULL column reads as 0 (callers unbox it), a missing key as null; with a default, a NULL,
		// a missing or an unreadable value gives the default
		assertTrue(row.containsKey("stock"));
		assertEquals(0.0, row.getAsDouble("stock"), 0);
		assertNull(row.getAsInteger("missing"));
		assertEquals(2.0, row.getAsDouble("stock", 2D), 0);
		assertEquals(Integer.valueOf(-1), row.getAsInteger("missing", -1));
		assertEquals("", row.getAsString("missing", ""));
		assertEquals(Double.valueOf(1), row.getAsDouble("ref", 1D));
		assertEquals("Pommes", row.getAsString("name", ""));
		assertEquals(6, row.size());

		// A copy changes apart; translate keeps the row in the app's own language
		FdvContentValues copy = row.clone();
		copy.put("name", "Poires");
		assertEquals("Pommes", row.getAsString("name"));
		assertSame(row, row.translate(1));
		assertEquals("Pommes", row.getAsString("name"));

		// A spinner of rows shows their printable column (OrderFragment's deposits, StatsFragment's sorts)
		row.setPrintableCol("name");
		copy.setPrintableCol("name");
		ArrayAdapter<FdvContentValues> adapter = new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, Arrays.asList(row, copy));
		assertEquals("Poires", ((TextView) adapter.getView(1, null, null)).getText().toString());
		assertEquals("Pommes", ((TextView) adapter.getView(0, null, null)).getText().toString());
		assertEquals(0, Strings.get_index_of(Arrays.asList(row, copy), "id", 7));
		assertEquals(-1, Strings.get_index_of(Arrays.asList(row, copy), "id", 8));
	}
}
