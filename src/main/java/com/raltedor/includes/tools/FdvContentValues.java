package com.raltedor.includes.tools;

import android.content.ContentValues;

import com.raltedor.includes.Fdvi18n;

/**
 * Une ligne de résultat (voir CursorDb) : les valeurs d'un objet par nom de colonne.
 * Les getAsX avec défaut rendent le défaut quand la colonne manque ou vaut NULL ; sans défaut,
 * getAsInteger et getAsDouble lisent une colonne NULL comme 0 (une colonne absente rend null).
 */
public class FdvContentValues
{
	private ContentValues values = new ContentValues();
	// Colonne affichée par toString(), donc par un ArrayAdapter
	private String printable_col = null;

	public void put(String key, String value)
	{
		this.values.put(key, value);
	}

	public void put(String key, Integer value)
	{
		this.values.put(key, value);
	}

	public void put(String key, Double value)
	{
		this.values.put(key, value);
	}

	public void putNull(String key)
	{
		this.values.putNull(key);
	}

	public boolean containsKey(String key)
	{
		return this.values.containsKey(key);
	}

	public int size()
	{
		return this.values.size();
	}

	public String getAsString(String key)
	{
		return this.values.getAsString(key);
	}

	public String getAsString(String key, String def)
	{
		String res = this.values.getAsString(key);
		return res == null ? def : res;
	}

	public Integer getAsInteger(String key)
	{
		if(this.containsKey(key) && this.values.get(key) == null) return 0;
		return this.values.getAsInteger(key);
	}

	public Integer getAsInteger(String key, Integer def)
	{
		Integer res = this.values.getAsInteger(key);
		return res == null ? def : res;
	}

	public Double getAsDouble(String key)
	{
		if(this.containsKey(key) && this.values.get(key) == null) return 0d;
		return this.values.getAsDouble(key);
	}

	public Double getAsDouble(String key, Double def)
	{
		Double res = this.values.getAsDouble(key);
		return res == null ? def : res;
	}

	/**
	 * Les valeurs elles-mêmes (pas une copie), pour les classes Db et les formulaires
	 */
	public ContentValues getValues()
	{
		return this.values;
	}

	/**
	 * Traduit les colonnes de l'objet de la classe cls_id dans la langue courante (Fdvi18n), sur place
	 */
	public FdvContentValues translate(int cls_id)
	{
		this.values = Fdvi18n.getClsTranslation(cls_id, this.values);
		return this;
	}

	public void setPrintableCol(String col)
	{
		this.printable_col = col;
	}

	@Override
	public FdvContentValues clone()
	{
		FdvContentValues res = new FdvContentValues();
		res.values = new ContentValues(this.values);
		res.printable_col = this.printable_col;
		return res;
	}

	@Override
	public String toString()
	{
		if(this.printable_col != null) return this.getAsString(this.printable_col, "");
		return this.values.toString();
	}
}
