/*
 * Abstract hook that receives a Context to set up the library.
 */
package org.quabeza.lib.smscommunicate;

import android.content.Context;

public abstract class Initializer {
	public abstract void init(Context context);
}
