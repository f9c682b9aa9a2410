/*
 * Base class holding the Context passed to subclass constructors.
 */
package com.dornevan.app.managers;

import android.content.Context;

public class BaseManager {

	protected Context context;

	public BaseManager(Context context) {
		this.context = context;
	}

}
