package oda.islamic.hazratali;

import android.widget.AbsListView;

/**
 * Base of the screens that show the items in a list or grid.
 */
public abstract class AbsListViewBaseActivity extends BaseActivity {

	protected AbsListView listView;

}
