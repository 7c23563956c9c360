/*
 * A RecyclerView adapter over a list it owns. setCaptions copies the results in and redraws every
 * row, and clearResults empties it the same way. Each row is the platform two-line item, showing
 * the caption text above its start time. A tap passes the caption of that row to the Consumer
 * given at construction.
 */
package app.offline.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.captions.Caption;

/**
 * Rows of caption search results: the caption text over its start time. A tapped row hands its
 * caption to the listener.
 */
public class CaptionAdapter extends RecyclerView.Adapter<CaptionAdapter.CaptionHolder> {
    private final Context context;
    private final Consumer<Caption> onClick;
    /**
     * A private copy, so changes to the caller's list do not show until the next setCaptions.
     */
    private final List<Caption> captions = new ArrayList<>();

    public CaptionAdapter(Context context, Consumer<Caption> onClick) {
        this.context = context;
        this.onClick = onClick;
    }

    public void setCaptions(List<? extends Caption> results) {
        captions.clear();
        if (results != null) {
            captions.addAll(results);
        }
        // The whole list is replaced at once, so every row is rebound.
        notifyDataSetChanged();
    }

    public void clearResults() {
        setCaptions(null);
    }

    @Override
    public CaptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CaptionHolder(LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(CaptionHolder holder, int position) {
        Caption caption = captions.get(position);
        holder.text.setText(caption.getText());
        // Start time is in ms and is cut to whole seconds before formatting. For example, 75 500
        // ms becomes 75 s, shown as "01:15".
        holder.time.setText(DateUtils.formatElapsedTime(caption.getStartTime() / 1000));
        // The click listener is set on every bind, so a recycled row always hands over the caption
        // it currently shows.
        holder.itemView.setOnClickListener(v -> onClick.accept(caption));
    }

    @Override
    public int getItemCount() {
        return captions.size();
    }

    static final class CaptionHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView time;

        CaptionHolder(View itemView) {
            super(itemView);
            // These ids belong to simple_list_item_2.
            text = itemView.findViewById(android.R.id.text1);
            time = itemView.findViewById(android.R.id.text2);
        }
    }
}
