/*
 * An abstract RecyclerView view holder that only passes its item view to the superclass, so
 * concrete holders extend it.
 */
package app.ui.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class MoveViewHolder extends RecyclerView.ViewHolder {

    public MoveViewHolder(View itemView) {
        super(itemView);
    }

}
