// Stand-in for io.realm.RealmRecyclerViewAdapter (realm-android-adapters): a RecyclerView adapter over a Realm
// collection that, with autoUpdate, redraws while attached whenever a commit changes the collection.
package io.realm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {
    private final boolean autoUpdate;
    private OrderedRealmCollection<T> data;
    private boolean attached;
    /**
     * Every change redraws the whole list. The library adapter reports Realm's change sets as
     * item-range inserts, removals and changes.
     */
    private final Runnable changed = this::notifyDataSetChanged;

    /**
     * Unmanaged data is accepted here and never followed. The library adapter throws
     * IllegalStateException for it.
     */
    public RealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.data = data;
        this.autoUpdate = autoUpdate;
    }

    private void follow(OrderedRealmCollection<T> c, boolean on) {
        RealmStore store = c instanceof RealmList ? ((RealmList<T>) c).store
                : c instanceof RealmResults ? ((RealmResults<T>) c).store() : null;
        if (!autoUpdate || store == null) {
            return;
        }
        if (on) {
            store.listen(c, changed, c instanceof RealmResults ? ((RealmResults<T>) c)::latestState
                    : () -> RealmStore.stateOfAll(c), changed);
        } else {
            store.unlisten(c, changed);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attached = true;
        follow(data, true);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        attached = false;
        follow(data, false);
    }

    @Override
    public int getItemCount() {
        return data != null && data.isValid() ? data.size() : 0;
    }

    @Nullable
    public T getItem(int index) {
        return data != null && data.isValid() && index < data.size() ? data.get(index) : null;
    }

    @Nullable
    public OrderedRealmCollection<T> getData() {
        return data;
    }

    public void updateData(@Nullable OrderedRealmCollection<T> data) {
        if (attached) {
            follow(this.data, false);
            follow(data, true);
        }
        this.data = data;
        notifyDataSetChanged();
    }
}
