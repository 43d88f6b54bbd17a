/*
 * Builds the help list from two string resource arrays. A tap on a topic opens the web screen,
 * with that topic as the title and the page at the same position as the URL.
 */
package com.torsarix.wifi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsarix.wifi.R;
import com.torsarix.wifi.util.IntentActionsFactory;

/**
 * The help topics; each opens its page in the web screen.
 */
public class HelpListActivity extends FonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_list);
        // The header lookups depend on setContentView having run first, since findViewById
        // searches the layout that was just set.
        headerLayout = findViewById(R.id.header_layout);
        headerText = (TextView) headerLayout.findViewById(R.id.header_title);
        headerText.setText(R.string.help_title);

        // The two arrays are paired by index, so topic i opens page i. They must stay the same
        // length and order, or a tap past the end of pages throws ArrayIndexOutOfBoundsException.
        final String[] topics = getResources().getStringArray(R.array.help_topics);
        final String[] pages = getResources().getStringArray(R.array.help_pages);
        ListView list = (ListView) findViewById(R.id.help_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, topics));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The web screen is reached by component name through IntentActionsFactory, and
                // the extras use the keys that WebActivity reads.
                Intent intent = IntentActionsFactory.getAppComponentIntent(HelpListActivity.this, "WebActivity");
                intent.putExtra(WebActivity.EXTRA_TITLE, topics[position]);
                intent.putExtra(WebActivity.EXTRA_URL, pages[position]);
                startActivity(intent);
            }
        });
    }
}
