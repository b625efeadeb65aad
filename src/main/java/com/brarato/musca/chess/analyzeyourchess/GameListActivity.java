package com.brarato.musca.chess.analyzeyourchess;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;

import analysis.annotation.PgnListLoader;
import app.moves.GameCache;
import app.moves.GameListItem;
import app.moves.HighlightDecoration;
import app.moves.MoveListAdapter;
import app.resources2.R;
import app.storage.ActivityNavigator;
import storage.FilterStorage;

/**
 * The games of the current file, filtered by the kept filter text; a tapped game opens in the
 * main screen.
 */
public class GameListActivity extends AppCompatActivity implements MoveListAdapter.OnItemClickListener {
    private MoveListAdapter adapter;
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_list);
        // The main screen's current game, highlighted in the list.
        Serializable current = getIntent().getSerializableExtra("PGN_GAME_NUMBER_OF_FILE");
        adapter = new MoveListAdapter(PgnListLoader.buildItems(GameCache.getInstance().getDatabase()),
                current instanceof Integer ? (Integer) current : null, this);
        list = findViewById(R.id.game_list);
        list.addItemDecoration(new HighlightDecoration());
        EditText filter = findViewById(R.id.game_filter);
        // The kept filter is applied before the watcher is added, so restoring it neither saves it
        // again nor filters twice.
        String kept = FilterStorage.loadFilter(this);
        filter.setText(kept);
        applyFilter(kept);
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saved on every edit, so the filter survives leaving the screen.
                FilterStorage.saveFilter(GameListActivity.this, s.toString());
                applyFilter(s.toString());
            }
        });
    }

    private void applyFilter(String text) {
        adapter.filter(text);
        // Setting the adapter again shows the filtered rows.
        list.setAdapter(adapter);
    }

    /**
     * Opens the tapped game (its number in the file, counted from 1) in the main screen.
     */
    @Override
    public void onItemClick(int position) {
        // The position counts the visible, filtered rows, not the games of the whole file.
        GameListItem item = (GameListItem) adapter.getVisibleGames().get(position);
        // The same extra key that onCreate reads for the highlighted game.
        new ActivityNavigator().openMainWithPgn(this, "PGN_GAME_NUMBER_OF_FILE", item.getGameNumber());
    }
}
