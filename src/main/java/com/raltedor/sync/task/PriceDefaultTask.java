/*
 * Stores a count that defaults to 3 and can be changed through setNbFor, and keeps the context
 * passed to performSync.
 */
package com.raltedor.sync.task;

import android.content.Context;

public class PriceDefaultTask
{
    int nb = 3;
    Context context;
    
    public void setNbFor(int nb) {
        this.nb = nb;
    }
    
    public void performSync(Context context) throws Exception
	{
    	this.context = context;
	}
}
