/*
 * Returns the app's integer build resource, and defines the FREE (1) and PAID (2) codes.
 */
package si.quaroro.electrowp;

import android.content.Context;

public class Build {

	public static int getBuild(Context context) {
		return context.getResources().getInteger(R.integer.build);
	}

	public static final int FREE = 1;
	public static final int PAID = 2;

}
