/*
 * Shows the given test cycles as a list with one row per cycle, each row holding only the cycle's
 * name, and reuses rows the list hands back.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.session.TestCycle;

import java.util.List;

/**
 * The test cycles a tester can choose from, one name a row.
 */
public class TestCycleListAdapter extends ArrayAdapter<TestCycle> {

    /**
     * Rows come from getView below, which inflates this same layout itself.
     */
    public TestCycleListAdapter(Context context, List<TestCycle> cycles) {
        super(context, R.layout.applause_testcycle, cycles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the layout inflated, so only its text is set again.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.applause_testcycle, parent, false);
        TextView name = (TextView) view.findViewById(R.id.applause_test_cycle_name);
        name.setText(getItem(position).getName());
        return view;
    }
}
