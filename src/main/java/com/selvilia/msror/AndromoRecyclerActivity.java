/*
 * Sets up a list screen. onCreate inflates the dashboard layout and gives its recycler view a
 * two-column ColumnGridLayoutManager. Subclasses supply the activity names that the dashboard
 * lists.
 */
package com.selvilia.msror;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the list screens: its layout holds a DetachingRecyclerView laid out by a
 * ColumnGridLayoutManager, with the banner slot contentAdLayout below it.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which can find the recycler only once this layout is set.
        setContentView(R.layout.activity_dashboard);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
    }

    /** The simple names of the dashboard's activities, in the order it lists them. */
    protected abstract String[] classSimpleNames();
}
