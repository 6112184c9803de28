package com.mivira.musik80s90s;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What both audioplayer screens do: load their playlist through their own playlist manager,
 * expand it from their string arrays where there is none saved, list its tracks, and show a
 * track's details in dialog 2, with dialog 3 up while its tag is looked up.
 */
abstract class AudioplayerScreen extends Activity {
    TrackLookup lookup;
    AlertDialog detailsDialog;
    final TrackAdapter trackAdapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                startService(expandIntent());
            } else {
                trackAdapter.tracks = new ArrayList<>(currentPlaylist().tracks);
                refreshViews();
            }
        }
    };

    /** The action prefix of the screen's playlist manager. */
    abstract String actionPrefix();

    abstract Intent loadIntent();

    /** Sets a new current playlist and asks for it to be expanded and saved. */
    abstract Intent expandIntent();

    abstract Playlist currentPlaylist();

    /** Starts the lookup of the item's tag, or shows its details at once where it has no file. */
    abstract void lookUp(AudioItem item);

    abstract String detailsMessage();

    abstract void onDetailsDismissed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(trackAdapter);
        IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** The lookup has finished. */
    final void finishLookup() {
        lookup = null;
    }

    /** Puts the detail fields into dialog 2 where it exists. */
    final void updateEditFields() {
        if (detailsDialog != null)
            detailsDialog.setMessage(detailsMessage());
    }

    /** Refreshes the screen's views. */
    final void refreshViews() {
        trackAdapter.notifyDataSetChanged();
    }

    final void onTrackClicked(AudioItem item) {
        showDialog(3);
        lookUp(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            detailsDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_details)
                    .setMessage(detailsMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            detailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onDetailsDismissed();
                }
            });
            return detailsDialog;
        }
        return super.onCreateDialog(id);
    }

    /** Each value on a line of its own under its label. */
    final String details(int[] labels, String... values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++)
            text.append(getString(labels[i])).append('\n').append(values[i]).append("\n\n");
        return text.toString().trim();
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {
        List<AudioItem> tracks = new ArrayList<>();

        final class TrackHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView description;

            TrackHolder(View view) {
                super(view);
                title = view.findViewById(R.id.track_title);
                description = view.findViewById(R.id.track_description);
            }
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTrackClicked(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
