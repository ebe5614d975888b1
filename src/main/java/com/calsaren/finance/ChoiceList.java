/*
 * Rebuilds a set of radio buttons from a list of labels and records each generated id against its
 * label, so selected() answers with text rather than an id. After a rebuild, the previously chosen
 * label is rechecked, or the first option if it is gone. An empty list shows a message instead.
 */
package com.calsaren.finance;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Vertical single-choice list that keeps the selection by its label when options change. */
public final class ChoiceList extends RadioGroup {
    /**
     * Maps generated view ids to labels. Looking up -1 (nothing checked) returns null.
     */
    private final Map<Integer, String> names = new LinkedHashMap<>();

    public ChoiceList(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void options(List<String> values) {
        // The label is read before the map is cleared, because clearing would lose it.
        String previous = selected();
        removeAllViews();
        names.clear();
        clearCheck();
        for (String name : values) {
            RadioButton option = new RadioButton(getContext());
            option.setId(View.generateViewId());
            option.setText(name);
            Ui.check(option);
            names.put(option.getId(), name);
            addView(option, Ui.spaced(getContext()));
            // If a label appears more than once, each match is checked in turn, and the RadioGroup
            // keeps the last one.
            if (name.equals(previous)) check(option.getId());
        }
        if (getCheckedRadioButtonId() == -1 && !values.isEmpty())
            check(getChildAt(0).getId());
        if (values.isEmpty()) {
            TextView empty = new TextView(getContext());
            empty.setText("دسته هزینه مجاز برای این گروه در دسترس نیست.");
            Ui.wrap(empty);
            empty.setTextColor(0xFF40576C);
            empty.setPadding(0, Ui.dp(getContext(), 10), 0, Ui.dp(getContext(), 10));
            addView(empty);
        }
    }

    /**
     * Returns null when no option is checked, for example after an empty list.
     */
    public String selected() {
        return names.get(getCheckedRadioButtonId());
    }
}
