// Stand-in for the support library's ListFragment, which no registry here serves: binds the
// android.R.id.list ListView (and android.R.id.empty) of its view, its adapter and item clicks.
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends Fragment {

    private ListAdapter mAdapter;
    private ListView mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        return list;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public ListView getListView() {
        return mList;
    }

    @Override
    void performCreateView(ViewGroup container) {
        super.performCreateView(container);
        mList = (ListView) getView().findViewById(android.R.id.list);
        View empty = getView().findViewById(android.R.id.empty);
        if (empty != null) {
            mList.setEmptyView(empty);
        }
        mList.setOnItemClickListener((parent, view, position, id) -> onListItemClick(mList, view, position, id));
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
    }

    @Override
    void performDestroyView() {
        mList = null;
        super.performDestroyView();
    }
}
