/*
 * Builds a read-only row with an uppercased title and a subtitle that names a user and a formatted
 * timestamp. It inflates one layout and adds it as this view's only child.
 */
package app.form.signature;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolix.android.safefleet.R;
import app.util.DateUtils;

import java.util.Locale;

public class TimestampedItemView extends LinearLayout {

    public TimestampedItemView(Context context, String buttonText, String user, Long timestamp) {
        super(context);

        // The pattern gives month/day/year and 24-hour time with seconds.
        String formattedDate = DateUtils.format(timestamp, "MM/dd/yyyy HH:mm:ss");
        String fieldLabel = context.getString(R.string.user_label) + " " + user;
        String timeLabel = fieldLabel + context.getString(R.string.date_label) + " " + formattedDate;

        View itemRoot = LayoutInflater.from(context).inflate(R.layout.timestamped_item, null);

        TextView title = itemRoot.findViewById(R.id.item_title);
        TextView subtitle = itemRoot.findViewById(R.id.item_subtitle);

        // Both lines are uppercased with Locale.US so the case mapping stays the same whatever the
        // device locale. A null buttonText throws here, while a null user would already have been
        // joined in as the text "null".
        title.setText(buttonText.toUpperCase(Locale.US));
        subtitle.setText(timeLabel.toUpperCase(Locale.US));

        LinearLayout.LayoutParams matchParent =
                new LinearLayout.LayoutParams(-1, -1);

        itemRoot.setLayoutParams(matchParent);
        addView(itemRoot);
    }

    public TimestampedItemView getItem() {
        return this;
    }
}
