/*
 * Supplies a list of group items to a RecyclerView. It inflates one row per holder and leaves all
 * display to GroupItemViewHolder.bind. The activity and isAdminView are passed into every holder.
 */
package app.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorleza.android.timeboss.R;

import suggest.BwListItem;

import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter<GroupItemViewHolder>
{
    private List<BwListItem> groups;
    Activity activity;
    boolean isAdminView;

    public GroupListAdapter(List<BwListItem> groups, Activity activity, boolean isAdminView)
    {
        this.groups = groups;
        this.activity = activity;
        this.isAdminView = isAdminView;
    }

    @Override
    public int getItemCount()
    {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(GroupItemViewHolder holder, int position)
    {
        holder.bind(groups.get(position));
    }

    @Override
    public GroupItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.list_item_bw, parent, false);
        return new GroupItemViewHolder(view, activity, isAdminView);
    }

    /**
     * Only swaps the list; call refresh afterwards, or the RecyclerView keeps showing the old
     * rows.
     */
    public void setGroups(List<BwListItem> groups)
    {
        this.groups = groups;
    }

    public void refresh()
    {
        // Redraws every row, since no finer change notifications are sent.
        notifyDataSetChanged();
    }
}
