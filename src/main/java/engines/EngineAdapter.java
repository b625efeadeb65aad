package engines;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import app.resources2.DrawableIds;
import app.resources2.StringIds;

/**
 * The rows of the engine management list: each stored engine with its name and path, the
 * selected one marked as active.
 */
public class EngineAdapter extends BaseAdapter implements ListAdapter {
    private Activity activity;
    private List<EngineConfig> source;
    /**
     * The rows copy the list, not the entries. The EngineConfig objects are shared, so
     * markSelected changes the caller's entries too.
     */
    private final List<EngineConfig> engines = new ArrayList<>();

    public EngineAdapter(Activity activity, List<EngineConfig> engines, FirebaseAnalytics analytics) {
        this.activity = activity;
        this.source = engines;
    }

    /** Fills the rows from the list the adapter was made with. */
    public void load() {
        // Until load is called, the list has no rows.
        replaceAll(source);
    }

    public void replaceAll(List<EngineConfig> newEngines) {
        engines.clear();
        engines.addAll(newEngines);
        notifyDataSetChanged();
    }

    public void addEngines(List<EngineConfig> newEngines) {
        // There is no duplicate check, so an engine added twice shows twice.
        engines.addAll(newEngines);
        notifyDataSetChanged();
    }

    /** Marks the row equal to the given engine as the only selected one. */
    public void markSelected(EngineConfig selected) {
        // Equality is path and name, so every row equal to the given engine becomes selected. The
        // list is not refreshed here; call notifyChanged afterwards.
        for (EngineConfig engine : engines) {
            engine.setSelected(engine.equals(selected));
        }
    }

    public void notifyChanged() {
        notifyDataSetChanged();
    }

    /** Drops the rows and the activity once the screen is gone. */
    public void release() {
        engines.clear();
        source = null;
        activity = null;
        // Invalidated rather than changed, so the list view does not keep using the old rows.
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return engines.size();
    }

    @Override
    public Object getItem(int position) {
        return engines.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ids are positions, so they are not stable when rows are added or replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Each of its fields is set below, so nothing from the
        // old row shows through.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(DrawableIds.engineListItem, parent, false);
        EngineConfig engine = engines.get(position);
        ((TextView) row.findViewById(StringIds.engineItemName)).setText(engine.getName());
        ((TextView) row.findViewById(StringIds.engineItemPath)).setText(engine.getPath());
        row.findViewById(StringIds.engineItemActive).setVisibility(engine.isSelected() ? View.VISIBLE : View.GONE);
        return row;
    }
}
