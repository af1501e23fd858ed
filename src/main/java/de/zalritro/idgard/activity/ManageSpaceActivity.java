package de.zalritro.idgard.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * placeholder for the management of local storages
 */
public class ManageSpaceActivity extends Activity{

	/**
	 * Finishes right after creation, so this screen shows nothing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
