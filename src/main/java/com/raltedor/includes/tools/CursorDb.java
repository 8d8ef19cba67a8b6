/*
 * Converts Android query cursor rows into FdvContentValues maps keyed by column name. toArray
 * walks every row from the start and calls toFdvContentValues on each, which reads whichever row
 * the cursor currently points to.
 */
package com.raltedor.includes.tools;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CursorDb
{
	/**
	 * Retourne un objet FdvcontentValue correspondant au cursor
	 */
	public static FdvContentValues toFdvContentValues(Cursor cursor)
	{
		String[] cols = cursor.getColumnNames();
		FdvContentValues res = new FdvContentValues();
		for(int i = 0;i < cols.length;i++)
		{
			int columnIndex = cursor.getColumnIndex(cols[i]);
			// The column's stored type picks the getter. Blob columns fall to the default branch
			// and are left out of the result.
			switch(cursor.getType(columnIndex))
			{
				case Cursor.FIELD_TYPE_FLOAT: res.put(cols[i],cursor.getDouble(columnIndex)); 		break;
				case Cursor.FIELD_TYPE_NULL: res.putNull(cols[i]); 									break;
				case Cursor.FIELD_TYPE_INTEGER:  res.put(cols[i],cursor.getInt(columnIndex)); 		break;
		        case Cursor.FIELD_TYPE_STRING: res.put(cols[i],cursor.getString(columnIndex)); 		break;
		        default: 																			break;
			}
		}	
		return res;
	}
	
	
	/**
	 * Retourne une liste de FdvContentValues correspondant au tableau de résultat du cursor retourné d'une requete sql 
	 */
	public static List<FdvContentValues> toArray(Cursor cursor)
	{
		List<FdvContentValues> res = new ArrayList<FdvContentValues>();
		if(cursor.getCount() > 0)
		{
			// Rewinds to before the first row so moveToNext starts at row 0 wherever the caller
			// left the cursor. An empty cursor yields an empty list, and the cursor is not closed
			// here.
			cursor.moveToPosition(-1);
			while(cursor.moveToNext()) res.add(toFdvContentValues(cursor));
		}
		return res;
	}	
}
