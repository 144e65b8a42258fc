/*
 * Runs the command code given as the first execute argument in the background; codes other than
 * 1113 and 1114 produce an empty list. The volatile field carries that code to onPostExecute,
 * which sends it with the result through ServiceController.
 */
package app.ui;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.core.MainS;

public class LoadGroupsTask extends AsyncTask<Integer, Integer, List<String>> {

	private volatile int command = 0;

	@Override
	protected List<String> doInBackground(Integer... ranges) {
		List<String> r = new ArrayList<>();

		command = ranges[0];

		// 1113: fetch the cloud list, 1114: upload the config
		if (command == 1113)
			r = MainS.getInstance().fetchCloudList();
		if (command == 1114)
			r.add(MainS.getInstance().uploadConfig());

		return r;
	}

	@Override
	protected void onPostExecute(List<String> strings) {
		ServiceController.sendServiceCommandWithList(MainS.getInstance().getContext(),
				command, strings);
	}
}
